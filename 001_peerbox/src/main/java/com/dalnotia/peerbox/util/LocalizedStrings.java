/*
 * Keeps the application's user-interface texts in one static Hashtable that maps short string keys
 * to display text, and hands them out through the static getString lookup. The first constructor
 * call, usually reached through getInstance, creates the table and fills it with English texts
 * through loadStrings. fillStrings writes Russian texts over the same keys, and clearStrings
 * empties the table. Every method works on that single static table, so a language switch made
 * through any path is seen by all callers at once. The table must exist before fillStrings,
 * loadStrings or getString run, or they throw NullPointerException.
 */
package com.dalnotia.peerbox.util;

import java.util.Hashtable;

/**
 * Holds one key-to-text table in a static field, so every instance shares it. getInstance hands
 * out a single lazily created instance.
 * Table of UI texts, keyed by short string identifiers.
 */
public final class LocalizedStrings {
	/**
	 * Set lazily by getInstance and never reset by this class. The field is public and not final,
	 * so outside code can replace it or set it to null. A null here makes the next getInstance
	 * call run the constructor again, which swaps in a fresh English table and drops any texts
	 * written by fillStrings.
	 */
	public static LocalizedStrings instance = null;
	/**
	 * Null until the first constructor call. Shared by all instances because it is static.
	 * Shared by all callers. loadStrings writes it and getString reads it. Hashtable synchronizes
	 * each call but not the load as a whole. A lookup that runs before its key has been put
	 * returns null.
	 */
	private static Hashtable strings = null;

	/**
	 * Each constructor call replaces the shared table instead of adding to it. Any instance
	 * created with new, not only the first, therefore resets every lookup to the English set and
	 * throws away earlier fillStrings output, even for callers that still hold the older instance.
	 */
	public LocalizedStrings() {
		// With Hashtable's default load factor of 0.75, a capacity of 100 first rehashes at 75
		// entries, and each rehash grows the capacity to twice plus one. As the several hundred
		// keys are loaded, capacity goes 100, 201, 403, and then 807 once the count passes 302.
		// The value 100 is only a starting size, not a limit on the number of keys.
		strings = new Hashtable(100);

		// The field must be assigned before this call, because loadStrings writes straight into
		// the static table and has no null check. Swapping the two lines would throw
		// NullPointerException on the first put.
		loadStrings();
	}

	/**
	 * Returns the same object on every call once it exists, so only the first call pays for
	 * building and filling the table. The table is static, so getString works without holding the
	 * returned object. Calling this once at startup is enough to make later static lookups safe
	 * from a missing table.
	 */
	public static LocalizedStrings getInstance() {
		// A null here means either that no instance was built yet or that outside code reset the
		// public field. Both cases lead to a new constructor run and an English table.
		if (instance == null) {
			// Building through the constructor both creates the table and loads English, so the
			// first getInstance call also fixes the starting language. A later switch needs an
			// explicit fillStrings or loadStrings.
			instance = new LocalizedStrings();
		}
		return instance;
	}

	/**
	 * Empties the table but keeps the object. Every getString after this returns null until
	 * loadStrings or fillStrings puts texts back. Calling it just before one of the fill methods
	 * means that keys listed only by the other method cannot survive the switch.
	 */
	public static void clearStrings() {
		// The null check lets this run before any instance exists, where it does nothing.
		// loadStrings and fillStrings have no such check and need the constructor to have run
		// first.
		if (strings != null) {
			strings.clear();
		}
	}

	// Russian UI texts, keyed by short message ids
	public static void fillStrings() {
		// Each put overwrites the key's current text, usually the English one from loadStrings.
		// Keys this method does not list keep their earlier value, so use clearStrings first to
		// drop them. The table must already exist through the constructor or getInstance; with no
		// table, the first put throws NullPointerException. A key put twice here keeps its last
		// value.
		strings.put("enfcmpl", " успешно скачан. Перейти на страницу закачек?");
		strings.put("abcdm", "О PeerBox");
		strings.put("flapp", "Программа");
		strings.put("detab", "Доступность: ");
		strings.put("back", "Назад");
		strings.put("detbr", "Битрейт: ");
		strings.put("msmr", "Бонус");
		strings.put("cncl", "Отменa");
		strings.put("rfch", "Выбор категории");
		strings.put("cfrmt", "Подтверждение");
		// frfw2 and frfcm are separate keys for a long and a short form of a similar message.
		// Changing one leaves the other as it was, so both need editing when the wording of that
		// state changes.
		strings.put("frfw2", "Идет соединение с сервером, пожалуйста подождите.");
		strings.put("frfcm", "Идет соединение...");
		// The backslash-escaped quotes put literal quote marks into the text around the button
		// labels. Dropping a backslash would end the Java string early and the class would no
		// longer compile.
		strings.put("bttext", "Уважаемый Участник бета-тестирования. Срок действия Вашей проверочной версии PeerBox истек. Пожалуйста, нажмите кнопку \"Yes\" (\"Да\") для загрузки новой версии PeerBox или нажмите \"No\" для выхода из программы.");
		strings.put("delcmd", "Стереть");
		strings.put("delcfr", "Стереть файл?");
		strings.put("fsfdt", "Детали");
		strings.put("dicst", "Соглашение");
		strings.put("fsfdl", "Скачать ");
		strings.put("cmlft", "Файл скачан");
		strings.put("rerm1", "Скачивание музыки из P2P будет доступно в следующих версиях PeerBox");
		strings.put("dwfrmt", "Загрузки");
		// msdl holds the same text as dwfrmt, but they are distinct keys. A screen looking up one
		// of them picks up an edit only when that very key is changed.
		strings.put("msdl", "Загрузки");
		strings.put("detdr", "Длительн.: ");
		// stl1 holds the same text here and in loadStrings. That entry's label therefore does not
		// change with the language that was loaded last.
		strings.put("stl1", "English");
		strings.put("invlab", "Номер телефона:");
		strings.put("inscrt", "Получи 5 песен  за каждую рекомендацию! Внеси номер друга, чтобы порекомендовать PeerBox Mobile.");
		strings.put("err", "Ошибка");
		strings.put("fasl3", "Ошибка:");
		strings.put("exit", "Выход");
		strings.put("errtxt", "Критическая ошибка");
		strings.put("frfea", "Избранное");
		strings.put("cmpwar", "Файл уже скачан.");
		strings.put("rerm2", "Файл уже загружается");
		strings.put("uncpl", "Файл еще не докачался");
		strings.put("smstxt", "Obmen failami na mobilnike! Skachaj PeerBox: wap.mobdl.example/a17. Pesni, ringtony, kartinki, video iz P2P i nashego kataloga!");
		strings.put("rffd", "Найти:");
		strings.put("frmem", "Свободно");
		strings.put("rfg", "Игры (скоро)");
		strings.put("itmhlp", "Помощь");
		strings.put("mfrmi", "Опознать");
		strings.put("idna", "Функция \"Опознать\" будет доступна в следующих версиях PeerBox");
		// The \n sequences are line breaks inside one value, so the whole message is a single
		// table entry. The trailing \n ends the text with an empty last line.
		strings.put("secmsg", "ВАЖНАЯ ИНФОРМАЦИЯ:\nДля правильного функционирования PeerBox необходима настройка полномочий программы. В главном меню телефона выберите Диспетчер Файлов/Приложения. Установите курсор на PeerBox и выберите Полномочия из меню \"Функции\". Для полномочий \"Чтение данных\" и \"Запись данных\" выставьте \"Без запроса\". Нажмите кнопку возврата, чтобы выйти из Peerbox. Если вы продолжите работу с программой без установки полномочий, то запросы будут появляться каждый раз, когда программа будет связываться с интернетом или  производить операции с файлами.\n");
		strings.put("inque", "В очереди");
		strings.put("inf", "Информация");
		strings.put("mscrec", "Позвать");
		strings.put("kbs", "Кб/с");
		strings.put("stlng", "Язык");
		strings.put("plfwm", "Загрузка файла");
		strings.put("mslg", "Логи     ");
		strings.put("mb", "Мб");
		strings.put("ravim", "Средн.");
		strings.put("minut", "Мин.");
		strings.put("rftr", "Песни");
		strings.put("nocmd", "Нет");
		strings.put("nres", "Информация не найдена");
		strings.put("spcerr", "На выбранном носителе недостаточно свободного места или отсутствует карточка памяти. Очистите карточку памяти и перезапустите PeerBox.");
		strings.put("agrcmd", "ОК");
		strings.put("concmd", "OK");
		strings.put("abtxt", "PeerBox - это первый всемирный Р2Р-сервис для мобильных телефонов. PeerBox разработан компанией Orvelant Corp.  ");
		strings.put("abver", "Версия PeerBox: 0.");
		strings.put("flpic", "Картинка");
		strings.put("rfp", "Картинки");
		strings.put("plcmd", "Проиграть");
		strings.put("ncerr", "Пожалуста вставте карточку памяти");
		strings.put("invpha", "Пожалуйста, введите номер Вашего друга");
		strings.put("disclmr", "ЗАЯВЛЕНИЕ О ПРАВАХ И СОБЛЮДЕНИЕ КОНФЕДЕНЦИАЛЬНОСТИ\nВнимательно прочитайте нижеследующее Заявление о правах и нажмите \"ОК\" для выражения согласия.\nВы скачали и установили бета-версию программного обеспечения PeerBox™.\nОПИСАНИЕ\nПрограммное обеспечение PeerBox™ (далее - \"Программа\") защищено авторским правом и является собственностью компании Orvelant Corp. (далее - \"Orvelant\").\nБета-версия PeerBox™ является pre-release версией и распространяется исключительно с целью тестирования.\nOrvelant не поддерживает и не участвует в процессе совместного использования  данных, охраняемых авторским правом. Orvelant не несет никакой отвественности за незаконное применение Программы.\nPeerBox™ использует подсистему Audio Fingerprinting для распознавания контента, защищенного авторскими правами, и взимания платы за пользование таким контентом.\nВАШИ ПРАВА И ОБЯЗАТЕЛЬСТВА\nВы не можете изменять, переводить, реконструировать, декомпилировать или деассемблировать Программу или какую-либо его часть, или пытаться каким-то иным способом видоизменять исходный код или создавать производные продукты.\nВы должны ясно понимать, что Вы пользуетесть Программой на под Вашу личную ответственность, и что Программа предоставляется \"как есть\", без каких бы то ни было гарантий или условий. Вы берете на себя ответственность за выбор Программы для получения желаемого результата, за его использование и за полученные с его помощью результаты.\nOrvelant обладает в настоящее время и сохранит за собой в будущем все права собственности и авторские права на Программу, включая все возможные модификаии, изменения и усовершенствования, а также любые комментарии, подсказки и/или иную информацию от ползователей Программы, которую Вы (или другие) могут предоставить.\nНи в коем случае ни Orvelant, ни его партнеры не несут никакой отвественности ни за какой прямой, косвенный, случайный, закономерный или какой бы то ни было иной ущерб, имевший место в результате использования Программы, даже если сообщалось о возможности такого ущерба.\nВы согласны оградить Orvelant, ее подрядчиков, компаньонов, связанных лиц, членов правления, директоров,  служащих, агентов, независимых контракторов, советников и торговых партнеров от любых претензий и требований, которые могут быть предъявлены какой бы то ни было третьей стороной по поводу Вашего обращения или подключения к Программе, нарушения  Вами какого либо из установленных здесь условий, или любого другого нарушения прав другого лица или другой стороны, и предоставить им компенсацию, включая разумную оплату адвокатов.\nПрограмма может подчиняться действию импортно-экспортного законодательтсва, и Вы обязуетесь действовать в строгом соответсвии с ним. Вы обязуетесь не экспортировать и не реэкспортировать Программу или какую-либо его часть или связанную с ним информацию в какую-либо страну, для которой компетентная служба Правителтьства США требует наличия экспортной лицензии или другого правительственного разрешения, не получив сначала такую лицензию или разрешение.\nКОНФИДЕНЦИАЛЬНОСТЬ\nOrvelant никогда не раскроет какую-либо личную информацию, которую Вы, как учасник бета-тестирования передали в ее распоряжение, если это не потребуется  в силу постановления суда или правительственной службы.\n");
		strings.put("frrec", "Советуем");
		strings.put("flrng", "Рингтон");
		strings.put("rfrn", "Рингтоны");
		strings.put("save", "Сохранить");
		// mssch, rfsch and rfttl all map to the same word here and in loadStrings. Keeping three
		// keys lets each screen be relabelled alone, at the cost of editing all three for a common
		// change.
		strings.put("mssch", "Поиск");
		strings.put("rfsch", "Поиск");
		strings.put("rfttl", "Поиск");
		strings.put("srck", "Строка поиска");
		strings.put("mssl", "Выбрать");
		// msst and stttl share one text in both methods. The same rule applies: an edit to one key
		// does not reach the other.
		strings.put("msst", "Настройки");
		strings.put("stttl", "Настройки");
		// detsz and sizlbl carry identical labels with a trailing space, so a value can be
		// appended directly after the colon.
		strings.put("detsz", "Размер: ");
		strings.put("sizlbl", "Размер: ");
		strings.put("ravis", "Медл.");
		strings.put("rfa", "Софт (скоро)");
		strings.put("filmus", "Песня");
		strings.put("spdlbl", "Скорость: ");
		strings.put("fsfl1", "Начинается загрузка...");
		strings.put("stslbl", "Статус: ");
		strings.put("thank", "Спасибо");
		strings.put("btthk", "Спасибо за участие в бета-тестировании PeerBox - первого Р2Р-сервиса для мобильных телефонов.\nВаши данные будут переданы c вашего телефона на сервер Orvelant с помощью СМС.\nСоблюдение конфиденциальности: Orvelant никогда на передаст Вашу информацию третьим лицам.\nВы можете ознакомиться с нашей политикой конфеденциальности на www.fileshare.example.\nНажмите Next (Дальше) для продолжения.");
		strings.put("thfile", "Файл ");
		strings.put("frfw1", "Категория недоступна");
		strings.put("dettp", "Тип: ");
		strings.put("fsfl2", "Больше файлов сразу скачать нельзя");
		strings.put("mbug", "Доступна новая версия!");
		strings.put("flvid", "Видео");
		strings.put("rfv", "Видео");
		strings.put("errpl", "Просмотр картинок недоступен в этой версии PeerBox. Для просмотра загруженных картинок, выберите в главном меню телефона Диспетчер Файлов/Прочее/");
		strings.put("wrn", "Предупреждение");
		strings.put("yscmd", "Да");
		strings.put("fsql1", "Впишите запрос в поле\"Search request:\" для поиска.");
		strings.put("stl2", "Русский");
		strings.put("awhc", "Доб. в Wishlist");
		strings.put("atws", "Спасибо. Песня была добавлена в Wishlist.");
		strings.put("albms", "Альбомы");
		strings.put("arts", "Исполнители");
		strings.put("bckh", "На Главную");
		strings.put("bnscl", "Бонус");
		// ctgtl, mscat and ctlrt hold the same text in both methods. Lookups of any of them return
		// equal strings until one of the puts is edited.
		strings.put("ctgtl", "Каталог");
		strings.put("mscat", "Каталог");
		strings.put("ctlrt", "Каталог");
		strings.put("ctlna", "Каталог временно недоступен.");
		// cmsrv and prgt share this text here. In loadStrings they also share one text, so the two
		// keys stay aligned in both languages.
		strings.put("cmsrv", "Идет загрузка...");
		strings.put("prgt", "Идет загрузка...");
		strings.put("cnsp", "PeerBox пока недоступна в вашем регионе");
		strings.put("ravif", "Быстр.");
		strings.put("ftral", "Избранное");
		strings.put("frlb", "Бесплатно");
		strings.put("gtdwn", "В \"загрузки\"");
		strings.put("htpcs", "Горячие хиты");
		strings.put("invfcmd", "Пригласи друга");
		strings.put("nwrls", "Новинки");
		strings.put("next", "Дальше");
		strings.put("ntavl", "Недоступна");
		strings.put("prc", "Цена");
		strings.put("bycm", "Купить");
		strings.put("idcm", "Опознать");
		strings.put("invt", "Пригласи по SMS");
		strings.put("rccmd", "Запись");
		strings.put("rnglm", "mid, до 2Мб");
		strings.put("wfrmt", "Идет поиск");
		strings.put("invsmssn", "Послать");
		strings.put("smsngs", "Похожие песни");
		strings.put("cpsng", "Эта песня будет вскоре доступна. Добавь в Wishlist или выбри из похожих песен, включая бесплатные.");
		strings.put("unknw", "Неизвестно");
		strings.put("invf", "Порекомендуйте PeerBox другу - получите песни в подарок!");
		strings.put("alar", "Альбомы и Артисты");
		strings.put("bsrst", "Вы не разрешили PeerBox отсылать СМС. Отсылка СМС необходима для покупки контента. Чтобы иметь возможность купить контент, пожалуйста перезапустите PeerBox и нажмите \"Да\" при запросе на посылку СМС.");
		strings.put("bnrl", "Новинки ");
		strings.put("cnfpr2", "Купить мелодию?");
		strings.put("cnfpr3", "Начать скачивать?");
		strings.put("cnfpr1", "");
		strings.put("cprgh", "Песня опознана.");
		strings.put("detalb", "Альбом: ");
		strings.put("detart", "Артист: ");
		strings.put("detyr", "Год: ");
		// ereg, erup and allcte hold one identical connection-failure text here, and they are
		// identical again in loadStrings.
		strings.put("ereg", "Не удалось установить соединение. Проверьте настройки Интернет и перезапустите PeerBox.");
		strings.put("erup", "Не удалось установить соединение. Проверьте настройки Интернет и перезапустите PeerBox.");
		strings.put("ebsm", "Не удалось послать СМС для оплаты. Покупка не произведена. Попробуйте ещё раз.");
		strings.put("fsft", "Результаты");
		strings.put("fsnt", "Бонусные песни");
		strings.put("fsrst", "Вы не разрешили PeerBox чтение и запись данных. Чтение и запись необходимы для работы PeerBox. Пожалуйста перезапустите PeerBox и нажмите \"Да\" при запросе на чтение/запись данных.");
		strings.put("gesm", "Похожие песни");
		strings.put("hld", "Ждем");
		strings.put("idfl", "Песня не опознана");
		strings.put("idtm", "Идет запись...");
		strings.put("idtit", "Запишите песню, и мы опознаем ее для Вас.");
		strings.put("smpr", "Не удалось выслать СМС. Бонусные очки не добавлены. Попробуйте еще раз.");
		// Hashtable keys are case-sensitive. The key "Kb" with a capital K is therefore a
		// different entry from "kbs", and a lookup of "kb" would return null.
		strings.put("Kb", "Кб");
		strings.put("muslm", "mp3, до 10Мб");
		// nbps holds the same English text here as in loadStrings. After a switch to this set,
		// lookups of nbps still return English.
		strings.put("nbps","Not enough bonus points, invite some friends to get more bonus points");
		strings.put("permp","Недостаточно полномочий для продолжения работы.\nДля правильного функционирования PeerBox необходимо настроить полномочия для программы. В главном меню телефона, выберите Диспетчер Файлов/Приложения. Установите курсор на PeerBox и выберите Полномочия из меню. Для каждого из полномочий, выставьте \"Без запроса\".");
		strings.put("piclm", "jpg, png, bmp до 2Мб");
		strings.put("plyng", "Проигрывание");
		strings.put("prgl", "Прогресс");
		strings.put("rconm", "Переподключение к серверу...");
		// rsmp carries exactly the same text as bsrst here. In loadStrings the two differ
		// slightly, so comparing the two keys' values is not a way to tell which set is loaded.
		strings.put("rsmp", "Вы не разрешили PeerBox отсылать СМС. Отсылка СМС необходима для покупки контента. Чтобы иметь возможность купить контент, пожалуйста перезапустите PeerBox и нажмите \"Да\" при запросе на посылку СМС.");
		strings.put("rply", "Воспр.");
		strings.put("sngr", "Этого достаточно");
		strings.put("stp", "Пауза");
		// usmer is identical to its loadStrings value, so it stays English whichever method ran
		// last.
		strings.put("usmer", "Unknown error during SMS sending");
		strings.put("vilm", "3gp или mp4, до 30Мб");
		strings.put("wfrmm", "Подождите…");
		strings.put("hlptxt", "Для правильного функционирования PeerBox необходимо настроить полномочия для программы. В главном меню телефона, выберите Диспетчер Файлов/Приложения. Установите курсор на PeerBox и выберите Полномочия из меню. Для каждого из полномочий, выставьте \"Без запроса\".");
		strings.put("allcte", "Не удалось установить соединение. Проверьте настройки Интернет и перезапустите PeerBox.");
		strings.put("dftil", "PeerBox");
		strings.put("latr", "Позже");
		strings.put("msgtl", "Сообщение");
		// sminy ends with a space and smted starts with one. The two are fragments meant to
		// surround a count: joined as sminy + "5" + smted, they read as one sentence with the
		// number in the middle.
		strings.put("sminy", "Спасибо за то, что Вы рекомендовали PeerBox! Теперь Вы можете скачать ");
		strings.put("idnna", "К сожалению, идентификация по записи не поддерживается на Вашем устройстве.");
		strings.put("bnart", "Исполнители ");
		strings.put("bngen", "Жанры ");
		strings.put("bnsrl", "Новинки ");
		strings.put("chnls", "Каналы");
		strings.put("cnct", "Связь");
		strings.put("copt", "Файл защищен авторскими правами и не доступен для загрузки.");
		strings.put("cusi", "Ваш уникальный номер клиента:");
		strings.put("dlfa", "Удалить из PeerBox");
		strings.put("dfdk", "Удалить c носителя");
		strings.put("msdc", "Удалить сообщение?");
		strings.put("empfl", "Пожалуйста, введите номер Вашего друга");
		strings.put("fetna", "Эта функция не доступна в режиме \"Оффлайн\". Нажмите \"Связь\", чтобы подключиться к сети Интернет.");
		strings.put("fdbk", "Отзыв");
		strings.put("gnre", "Жанр");
		strings.put("gfln", "Невозможно подключиться к сети Интернет. Нажмите \"Повтор\", чтобы попробывать подключиться ещё раз, или \"Отмена\" что перейти в режим \"Оффлайн\"");
		strings.put("gonln", "Подключиться");
		strings.put("ldnp", "Прослушать");
		strings.put("msgbx", "Сообщения");
		// This key begins with a space. Only getString(" offc") finds the entry, and
		// getString("offc") returns null. loadStrings uses the same spaced key, so the two methods
		// still overwrite each other's entry.
		strings.put(" offc", "Файл содержит материалы \"для взрослых\". Продолжить загрузку?");
		strings.put("ofmod", "Режим Оффлайн");
		strings.put("ofmsg", "Работа в Оффлайн. Большинство функций будет недоступно. Нажмите \"Подключиться\" в главном меню, чтобы подключиться к сети Интернет.");
		strings.put("perod", "Период");
		strings.put("plyus", "Проигрывание не поддерживается на этом телефоне. Вы можете проиграть его из ");
		strings.put("prvw", "Прослушать");
		strings.put("prvna", "Сообщение");
		// rcms1 ends and rcms2 begins with a space so that an item word can sit between them. The
		// sms-prefixed keys further down hold such words.
		strings.put("rcms1", "Privet! Posmotri, ");
		strings.put("rcms2", " est'  v PeerBox. Otkroi PeerBox, uvidish soobschenie ot menya. Skachay PeerBox s wap.mobdl.example/a19.");
		strings.put("rcmnb", "Введи номер друга и ему будет отправлен SMS с рекомендацией.");
		strings.put("rcmd", "Рекоменд. другу");
		strings.put("rtry", "Повтор");
		strings.put("sndr", "От:");
		strings.put("smted", " бесплатных песен. Выбрать бесплатные песни сейчас?");
		strings.put("sppr", "Поддержка");
		strings.put("sptxt", "Вопросы? Комментарии? Проблемы? Пожалуйста, напишите нам e-mail на support@fileshare.example. Обязательно укажите Ваш уникальный номер клиента, телефонный номер и версию PeerBox.\n");
		strings.put("versn", "Версия PeerBox: ");
		strings.put("cnlna", "Создай свой собственный Видео Канал с помощью Peerbox. Сними свои видео ролики видеокамерой или камерой телефона и покажи их всему миру! Скоро в Peerbox Mobile!");
		strings.put("fedbt", "Внеси отзыв");
		strings.put("sbmt", "Послать");
		strings.put("clpna", "Клип недоступен");
		strings.put("clper", "Загрузка клипа не удалась");
		strings.put("phemp", "Пожалуйста, введите номер Вашего друга");
		// smssn through smsch hold whole phrases here. In loadStrings the same keys hold single
		// nouns that fit between the rcms1 and rcms2 fragments.
		strings.put("smssn", "kakaya klassnaya pesnya");
		strings.put("smspc", "kakaya klassnaya kartinka");
		strings.put("smsvd", "kakoye klassnoe video");
		strings.put("smsrn", "kakoy klassnyj rington");
		strings.put("smsch", "kakoj klassnij kanal");
		strings.put("rechlp", "Помощь");
		strings.put("rchlp", "Если Вам понравилась какая-нибудь песня, видео, картника или что-то еще, скачанное с помощью PeerBox, вы можете порекомендовать их Вашему другу. После нажатия на кнопку \"Послать\" на экране \"Рекомендация\", Вашему другу будет автоматически отослано СМС сообщение, которое проинформирует Вашего друга о рекомендации и предложит ссылку на PeerBox, если  у него он еще не установлен на телефоне.\nКОНФИДЕНЦИАЛЬНОСТЬ: При отсылке рекомендательных СМС, телефонные номера Ваших друзей будут передаваться в Orvelant.\nOrvelant никогда не передаст эти телефонные номера 3-м лицам.");
		strings.put("srctl", "Быстрый поиск");
		strings.put("fltrt", "Введи первые буквы желаемого слова");
		strings.put("itfl", "записи на:");
		// "of" keeps spaces on both sides so it can be placed between two numbers as is, for
		// example "3" + " из " + "10".
		strings.put("of", " из ");
		strings.put("lmtp2", " менее 500КБ");
		strings.put("tims", " раз(а)");
		// onstr through fvstr carry one to five stars in key order on, tw, th, fr, fv. The star
		// count is part of the text itself, so an edit must keep the leading asterisks.
		strings.put("onstr", "* (Полная лажа!)");
		strings.put("twstr", "** (Плохо)");
		strings.put("thstr", "*** (Так себе)");
		strings.put("frstr", "**** (Хорошо)");
		strings.put("fvstr", "***** (Супер!)");
		strings.put("lmtp", "3gp файлы");
		strings.put("cars", "Автомобили");
		strings.put("uplor", "Автор");
		strings.put("anim", "Анимация");
		strings.put("addfv", "В Избранное");
		strings.put("frger", "Ваш телефонный номер отсутсвует в базе данных. Обратитесь в службу поддержки на сайте www.fileshare.example");
		strings.put("fusern", "Введи свой ник");
		strings.put("vids", "Видео");
		strings.put("frrsu", "Удалено успешно");
		strings.put("rmins", "Удалено успешно");
		strings.put("all", "Все");
		strings.put("alrdp", "Вы уже купили эту песню. Вы можете скачать ее бесплатно. Скачать?");
		strings.put("selcr", "Выберите критерий");
		strings.put("selvd", "Выбор файла");
		strings.put("choosc", "Выбрать категорию");
		strings.put("pets", "Животные");
		// The key "date" is put twice in this method. This first value is replaced by the later
		// put of "date", so a lookup never returns it once fillStrings has finished.
		strings.put("date", "Загр.");
		strings.put("uplod", "Загрузка");
		strings.put("videt", "Загрузка - Шаг 1");
		strings.put("uplst2", "Загрузка - Шаг 2");
		strings.put("upprg", "Загрузка. Пожалуйста, подождите.");
		strings.put("fillf", "Заполни все поля");
		strings.put("gams", "Игры");
		strings.put("revis", "из ");
		strings.put("favor", "Избранное");
		strings.put("art", "Искусство");
		strings.put("slcat", "Категория");
		strings.put("slctcm", "Категория");
		strings.put("cmdy", "Комедия");
		strings.put("cmptr", "Компьютеры");
		strings.put("logtl", "Логин");
		strings.put("mychan", "Мой канал");
		strings.put("gtpg", "На страницу");
		strings.put("bkchl", "Назад к каналам");
		// titl and uptit share one text here, but in loadStrings they differ. Code that looks up
		// the wrong one of the two shows no difference in this language.
		strings.put("titl", "Название");
		strings.put("uptit", "Название");
		strings.put("forps", "Напомнить пароль");
		strings.put("passin", "Неверный ник и пароль.");
		strings.put("ioprb", "Невозможно открыть файл");
		strings.put("usern", "Ник");
		strings.put("usrtak", "Ник уже занят, пожалуйста, выбери другой");
		strings.put("strt", "Голосов.");
		strings.put("pssnm", "Пароли не совпадают");
		strings.put("passw", "Пароль");
		strings.put("smnt", "Пароль был отправлен через СМС");
		// musc and rftr hold the same text here and also match each other in loadStrings.
		strings.put("musc", "Песни");
		strings.put("fvadd", "Песня была добавлена в Избранное.");
		strings.put("iltp", "Поддерживаються только 3gp файлы ");
		strings.put("pscnf", "Подтверди пароль");
		strings.put("flltt", "Пожалуйста, введите название");
		strings.put("noflu", "Пожалуйста, выберите файл");
		strings.put("prvpg", "Предыдущ. Страница");
		strings.put("natr", "Природа");
		strings.put("brws", "Каналы");
		strings.put("viwd", "Просмотр.");
		strings.put("uplfl", "Путь");
		strings.put("plpe", "Разное");
		strings.put("altp", "Разрешенные типы файлов:");
		strings.put("regis", "Регистрация");
		strings.put("ratng", "Рейтинг");
		strings.put("unker", "Сервис временно недоступен");
		strings.put("nxtpg", "Следующая страница");
		strings.put("smlusr", "Ник должен быть от 4 до 8 символов");
		strings.put("smlps", "Пароль должен быть от 4 до 6 символов");
		strings.put("vups", "Спасибо! Ваш файл был успешно загружен в систему обмена файлами PeerBox. Вы сможете увидеть его на Вашем канале через несколько минут.");
		strings.put("sprt", "Спорт");
		strings.put("page", "Страница");
		strings.put("tags", "Тэги");
		strings.put("tgslb", "Тэги");
		strings.put("uptag", "Тэги, разделенные пробелами:");
		// favrm, rmitm and rmfrn all hold one text here. In loadStrings rmfrn differs from the
		// other two, so the three keys cannot be merged without changing the English display.
		strings.put("favrm", "Удалить");
		strings.put("rmitm", "Удалить");
		strings.put("rmimc", "Удалить этот файл из Вашего канала?");
		strings.put("fvrmc", "Удалить этот файл из Избранного?");
		strings.put("szprb", "Файл слишком большой");
		strings.put("htpks", "Хиты");
		strings.put("ratup", "Спасибо! Ваш голос был посчитан.");
		strings.put("blerr", "Покупка временно недоступна. Пожалуйста, попробуйте позже");
		strings.put("new", "Новые");
		strings.put("p2psr", "Поиск");
		strings.put("top", "Хиты");
		strings.put("more", "Еще");
		strings.put("strm", "Смотреть");
		strings.put("plprb", "Стриминг временно недоступен. Вы можете скачать этот файл");
		strings.put("uprtl", "Загрузка…");
		strings.put("plmpr", "Невозможно проиграть видео");
		strings.put("shtwn", "Завершить работу аппликации ?");
		strings.put("fllscr", "Полный экран");
		strings.put("nrmscr", "Обычный экран");
		strings.put("namem", "Извините, недостаточно памяти для загрузки картинки");
		strings.put("rfrsh", "Обновить галерею");
		strings.put("scrmd", "Выберите режим экрана");
		strings.put("viewf", "Смотреть");
		strings.put("alansw", "Ты уже ответил на этот вопрос");
		strings.put("edit", "Редакт.");
		strings.put("sndmsg", "Отпр. сооб.");
		strings.put("myprfl", "Мое");
		strings.put("logt", "Отключить");
		strings.put("votac", "Твой голос принят");
		strings.put("slfvt", "Ты не можешь голосовать за свои закачки!");
		// dblvt and alrdl hold the same text in both methods.
		strings.put("dblvt", "Ты уже проголосовал!");
		strings.put("phonm", "Телефон:");
		strings.put("email", "Эл. Почта:");
		strings.put("comms", "Коментарий:");
		strings.put("flmph", "Пожалуйста, введи свой номер телефона и адресс электронной почты");
		strings.put("sperr", "Ошибка при отправке! Попробуй еще раз.");
		strings.put("spsbt", "Спасибо. Твой запрос принят.");
		strings.put("rmfrn", "Удалить");
		strings.put("rmfrc", "Удалить из списка?");
		strings.put("rmfrsuc", "Удаление прошло успешно");
		strings.put("crmsg", "Создание сообщения");
		strings.put("to", "Кому:");
		strings.put("msgsnt", "Спасибо. Сообщение отправлено.");
		strings.put("male", "Мужской");
		strings.put("feml", "Женский");
		strings.put("sngl", "Холост/не зам.");
		strings.put("mrrid", "Женат/замуж.");
		strings.put("edprf", "Правка уч. записи");
		strings.put("stavt", "Изменить аватар");
		strings.put("gndr", "Пол");
		strings.put("cntry", "Страна");
		strings.put("mrtst", "Семейное полож.");
		strings.put("age", "Возраст:");
		strings.put("vwaut", "Посм. автора");
		strings.put("city", "Город:");
		strings.put("about", "Дополнительно:");
		strings.put("intrs", "Интересы:");
		strings.put("views", "Просмотров:");
		strings.put("votes", "Голосов:");
		strings.put("nentr", "Не указан");
		strings.put("prfup", "Учетная запись обновлена");
		strings.put("byvid", "Купить это видео?");
		strings.put("notty", "Извещение");
		strings.put("fltpe", "Рекомендация");
		strings.put("prstp", "Личное сообщение");
		strings.put("txttp", "Текст");
		// This second put of "date" replaces the earlier one, so after fillStrings a lookup of
		// "date" returns this text.
		strings.put("date", "Дата");
		strings.put("time", "Время");
		strings.put("rcmdd", "Recommended");
		strings.put("reply", "Ответить");
		strings.put("frnch", "Канал друзей");
		strings.put("mngfr", "Список друзей");
		strings.put("fndfr", "Найти друзей");
		strings.put("frdof", "Я в друзьях у");
		strings.put("upsts", "Обновление статуса...");
		strings.put("usrch", "Просмотр канала");
		strings.put("adtfr", "Добавить в друзья");
		strings.put("ilkyu", "Мне нравится!");
		strings.put("fradd", "Друг успешно добавлен в список");
		strings.put("hvtlg", "Пожалуйста, войди в систему или зарегистрируйся чтобы воспользоваться этой опцией!");
		strings.put("slfvot", "Ты не можешь голосовать за себя");
		strings.put("alrdl", "Ты уже проголосовал!");
		strings.put("viwsnd", "Просм. уч. записи");
		strings.put("anoni", "Отправитель неизвестен");
		strings.put("agfro", "Возраст от");
		strings.put("agto", "Возраст до");
		strings.put("any", "Любой");
		strings.put("flunv", "Файл не доступен");
		// msghlp through lsuhl hold English text here that is character-for-character the same as
		// in loadStrings. Help screens using these keys stay English after a switch to this set.
		strings.put("msghlp", "Your mailbox. This is where you can view the messages and recommendations sent to you by other users and diffrent kinds of informational messages.");
		strings.put("srchl", "For each category, press Select menu to view the available files.\nFor each file, open the More menu to view the available actions.");
		strings.put("bnshlp", "Track how many free files you have accumulated.\nFor each category, press Select to view the available files or sub categories.\nFor each file, open the More menu to view the available actions.");
		strings.put("ctlhp", "Browse our catalog by various categories.\nFor each category, press Select to view the available files or sub categories.\nFor each file, open the More menu to view the available actions.");
		strings.put("dwnhp", "You can see all of your running and finished downloads here.\nPercentage is shown for files that are still being downloaded.\nFiles that have been identified as copyrighted, and have not been purchased, are marked as \"On Hold\".\nFor each file, open the More menu to view the available actions.");
		strings.put("idnhp", "Identify help");
		strings.put("srhhp", "Type in the file name/artist.\nIn order to change category, open the More menu and choose Category.\nPress Search.\nFor each file, open the More menu to view the available actions.");
		strings.put("invhp", "Type in the phone number of a friend.\nIn order to add another phone number, open the More menu and select Add Number.\nFor every invitation you will receive 5 free bonus songs.");
		strings.put("brwhp", "Enter the channel of your choice to see the videos and images. For each file, open the \"More\" menu to view the available actions.");
		strings.put("chnhp", "Channels help");
		strings.put("favhp", "Favorites help");
		strings.put("uplhp", "Type in the title and add tags (Tags are optional).\nIn order to change category, open the More menu and choose Category.\nPress Next.\nSelect file to upload from gallery.");
		strings.put("mychhp", "My details - Information about yourself you allow others to see\nMy channel - Your uploaded pictures and videos\nInvite a friend - Send an SMS invitation about PeerBox to your friend\nFriends Channel - Мiew all the videos and pictures uploaded by your friends\nManage friends - View your friends’ details.\nFind Friends - Find new friends according to your location, interests, etc.\nI am a friend of - Сheck out who added you to their friend’s list.\nFavorites - Your favorite videos and pictures.");
		strings.put("lghlp", "Type in your nickname and password and press Submit.\nIn order to register, open the More menu and select Register.\n(If you forgot your password select Remind Password.)");
		strings.put("htpcsh", "Files we feel are worth viewing.");
		strings.put("mlbhp", "This is where you can view recommendations and messages made to you by your Friends.");
		strings.put("lsuhl", "You can view recently added files here.\nFor each file, open the More menu to view the available actions.");
		strings.put("lstup", "Посл. Видео");
		strings.put("prcsg", "Обработка...");
		strings.put("recmr", "Получ. рез-тов....");
		strings.put("frnd", "Твой друг");
		strings.put("fnded", "Я в друзьях");
		strings.put("mutfr", "Обоюдные друзья");
		strings.put("strna", "Стриминг недоступен для этого клипа");
		strings.put("bufrn", "Буферизация, пожал. подожди");
		strings.put("avtch", "Аватар изменен");
		strings.put("fryor", "Ты не можешь добавить себя");
		strings.put("mydetal", "Мои данные");
		strings.put("aldfr", "Пользователь уже в твоем списке");
		strings.put("uplbg", "Загрузка продолжится в фоновом режиме.");
		// upbcm and concmd both hold "OK". They are distinct keys, so a change to one button label
		// leaves the other alone.
		strings.put("upbcm", "OK");
		strings.put("reclst", "Список получателей");
		strings.put("adhnd", "Добавить номер");
		strings.put("stavtr", "Сделать аватором");
		strings.put("frinof", "в друзьях у");
		strings.put("locon", "Местополож.");
		// addisc is identical in both methods, so this warning shows the same English text in
		// either language.
		strings.put("addisc", "This channel contains materials that may be inappropriate to audience under the age of 18. By clicking \"Yes\" you certify that you are over 18 years old and have the right to access such materials. If you are younger than 18, please click \"No\"");
		strings.put("nxtms", "След. сообщ.");
		// Last key of the set. A key added to only one of the two fill methods keeps its old text
		// after a switch unless clearStrings runs first, and returns null if the table was
		// cleared.
		strings.put("prvms", "Пред. сообщ.");
	}

	
    /** Fills the string table with the UI texts. */
    public static void loadStrings() {

        // Each put overwrites the key's current text. Calling this after fillStrings therefore
        // writes English back over every key listed here, which returns the table to English
        // without building a new object. The table must exist; the constructor creates it just
        // before calling this method. Where a key is listed twice, as "date" is, the later put
        // decides the stored text.
        strings.put("enfcmpl", " finished downloading. Go to Downloads now?");
        strings.put("abcdm", "About PeerBox");
        strings.put("flapp", "Application");
        strings.put("detab", "Availability: ");
        strings.put("back", "Back");
        strings.put("detbr", "Bitrate: ");
		strings.put("msmr", "Bonus");
        strings.put("cncl", "Cancel");
        strings.put("rfch", "Choose category");
        
        strings.put("cfrmt", "Confirmation");
        strings.put("frfw2", "Connecting to server, please wait.");
        strings.put("frfcm", "Connecting...");
        // The escaped quotes keep the button names quoted inside the text. Removing a backslash
        // would end the string literal early and break compilation.
        strings.put("bttext", "Dear Beta Tester. Your test version of PeerBox has expired. Please push the \"Yes\" button to download the updated version of PeerBox or push \"No\" to exit the application");
        strings.put("delcmd", "Delete");
        strings.put("delcfr", "Delete this file?");
        strings.put("fsfdt", "Details");
        strings.put("dicst", "Disclaimer");
        
        strings.put("fsfdl", "Download");
		strings.put("cmlft", "Download complete");
		strings.put("rerm1", "Downloading music from P2P is not available in this Beta release and will be enabled soon");
		// dwfrmt and msdl both map to "Downloads", so a screen using either key shows the same
		// label in English.
		strings.put("dwfrmt", "Downloads");
		strings.put("msdl", "Downloads");
		strings.put("detdr", "Duration: ");
		strings.put("stl1", "English");
        strings.put("invlab", "Enter phone no.:");
        strings.put("inscrt", "Get 5 Free Songs for each Invitation! Enter your friend's number to invite them to PeerBox Mobile.");
        strings.put("err", "Error");
        strings.put("fasl3", "Error:");
        strings.put("exit", "Exit");
        strings.put("errtxt", "Critical error");
        
        strings.put("frfea", "Featured");
        strings.put("cmpwar", "File already downloaded.");
		// rerm2 and cmpwar are separate messages for a file already in the list and a file already
		// downloaded. Their keys are not interchangeable.
		strings.put("rerm2", "File already in downloads list.");
        strings.put("uncpl", "File is still downloading");
        strings.put("smstxt", "File-sharing on mobile! Get PeerBox free: wap.app-portal.example/a17. Songs, ringtones, pictures, videos and more, directly from P2P and our catalog.");
        strings.put("rffd", "Find:");
        strings.put("frmem", "Free memory");
        strings.put("rfg", "Games (Soon)");
		strings.put("itmhlp", "Help");

		strings.put("mfrmi", "Identify");
		strings.put("idna", "Identify is not available in this Beta release and will be enabled soon");
        strings.put("secmsg", "IMPORTANT MESSAGE:\nFor best experience, please set security permissions for PeerBox. In Applications, choose PeerBox, push More, Permissions. For each permission, push Select and choose Never Ask. Push Exit to quit the program and do it now.\nIf you push Continue, security warnings will appear every time the application accesses the Internet or reads/writes data.\n");
        strings.put("inque", "In queue");
        strings.put("inf", "Information");
        strings.put("mscrec", "Invite");
		strings.put("kbs", "Kbps");
        strings.put("stlng", "Language");
        strings.put("plfwm", "Loading file");
		strings.put("mslg", "Log");
		strings.put("mb", "Mb");
		strings.put("ravim", "Medium");
        strings.put("minut", "Min");
        strings.put("rftr", "Music");
 		// The indentation of these lines differs from the lines around them, but every put runs in
 		// order regardless of layout.
 		strings.put("nocmd", "No");
 		strings.put("nres", "No matching results found. ");
 		strings.put("spcerr", "Not enough free space to continue downloading or memory card is absent. Download stopped. Please clean up some space and restart PeerBox.");
 		
        strings.put("agrcmd", "OK");
        strings.put("concmd", "OK");
        
        strings.put("abtxt", "PeerBox is the world's first P2P service for mobile. PeerBox is developed and operated by Calvora Inc.");
        strings.put("abver", "PeerBox Version: 0.");
        strings.put("flpic", "Picture");
        strings.put("rfp", "Pictures");
 		strings.put("plcmd", "Play");
        strings.put("ncerr", "Please insert Memory card");
 		strings.put("invpha", "Please provide your friend's phone number");
 		strings.put("disclmr", "Please thoroughly read the following disclaimer and push \"OK\" to agree.\nYou have downloaded and installed a beta version of PeerBox\u2122 software.\nDescription\nThe PeerBox Software (the \"Software\") is protected by copyright, and is property of Calvora Inc. (\"Calvora\").\nThe PeerBox\u2122 Beta version is a pre-release version and is distributed solely for testing purposes.\nCalvora does not endorse nor condone the sharing of copyrighted materials. Calvora shall not be liable for any unlawful use of the Software.\nPeerBox\u2122 incorporates an Audio Fingerprinting component to recognize copyrighted content and collect payments for it.\nYour Rights/Obligations\nYou shall not modify, translate, reverse engineer, decompile or disassemble the Software or any part thereof or otherwise attempt to derive source code or create derivative works therefrom.\nYou expressly acknowledge and agree that use of the Software is at your own risk and that the Software is provided \"as is\" without any warranties or conditions whatsoever. You assume responsibility for selecting the Software to achieve your intended results, and for the use and the results obtained from the use of the Software.\nYou expressly agree that you are not granted any commercial, sale, resale, reproduction, distribution, license, sublicense or promotional use rights for the works acquired through the use of PeerBox\u2122.\nCalvora has, and shall retain all title and copyrights in and to the Software, including but not limited to all modifications, alterations and improvements thereto and thereof and any and all comments, suggestions and/or feedbacks which you (or others) may submit with regard to the Software.\nIn no event shall Calvora or its suppliers be liable for any direct, indirect, incidental, special or consequential damages or for any damages whatsoever  arising out of use or inability to use the Software, even if advised of the possibility of such damages.\nYou agree to indemnify and hold Calvora, its subsidiaries, affiliates, related parties, officers, directors, employees, agents, independent contractors, advertisers, partners, and co-branders from any claim or demand, including reasonable attorney's fees, that may be made by any third party, that is due to or arising out of your conduct or connection with the Software, your violation of any of the terms set forth herein or any other violation of the rights of another person or party.\nThe Software may be subject to export or import regulations, and you agree and undertake to comply strictly with all such laws and regulations. You agree and undertake not to export or re-export the Software or any part thereof or information pertaining thereto to any country for which a U.S. government agency requires an export license or other governmental approval without first obtaining such license or approval.\nPrivacy\nUnless required to do so by an order of a competent court or a governmental agency, Calvora will never disclose any personal data that you as a beta tester make available to us.");

        strings.put("frrec", "Recommended");
        strings.put("flrng", "Ringtone");
        strings.put("rfrn", "Ringtones");

      
		strings.put("save", "Save");
 		strings.put("mssch", "Search");
 		strings.put("rfsch", "Search");
        strings.put("rfttl", "Search");
        strings.put("srck", "Search keyword");
        strings.put("mssl", "Select");
        strings.put("msst", "Settings");
        strings.put("stttl", "Settings");
 		strings.put("detsz", "Size: ");
		strings.put("sizlbl", "Size: ");
        strings.put("ravis", "Slow");
        strings.put("rfa", "Software (Soon)");
        strings.put("filmus", "Song");
        strings.put("spdlbl", "Speed: ");

 		strings.put("fsfl1", "Starting Download...");
 		strings.put("stslbl", "Status: ");

        strings.put("thank", "Thank you");
        strings.put("btthk", "Thank you for becoming a Beta Tester of PeerBox - the 1st P2P service on the mobile.\nA registration SMS message will be sent from your phone to Calvora.\nPrivacy Note: Calvora will never share your information with 3rd parties.\nPlease refer to our privacy policy at www.app-home.example.\nPush Next to proceed.");
        // thfile ends with a space and enfcmpl starts with one, so they read as fragments. For
        // example, "The file " + "a.mp3" + " finished downloading. Go to Downloads now?" gives one
        // sentence.
        strings.put("thfile", "The file ");
        strings.put("frfw1", "This category is currently unavailable.");
        strings.put("dettp", "Type: ");
 		strings.put("fsfl2", "Unable to download more files simultaneously");
        strings.put("mbug", "Upgrade available!");
        strings.put("flvid", "Video");
        strings.put("rfv", "Video");

		strings.put("errpl", "Viewing pictures is not available in this version of PeerBox. To view your pictures, go to File Manager/Other/");        
        strings.put("wrn", "Warning");
        strings.put("yscmd", "Yes");

 		strings.put("fsql1", "You must put your search requets to the field\"Search request:\"for searching.");
 				
                
 		// The value is written entirely as Unicode escapes, which the compiler turns into
 		// characters. It shows correctly even when the source file is saved in an encoding without
 		// those characters.
 		strings.put("stl2", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439");
 		strings.put("awhc", "Add to Wishlist");
 		strings.put("atws", "Thank you. The song has been added to your wishlist.");  
		strings.put("albms", "Albums");
 		strings.put("arts", "Artists");
 		strings.put("bckh", "Back to Home");
 		strings.put("bnscl", "Bonus");
 		strings.put("ctgtl", "Catalog");
 		strings.put("mscat", "Catalog");
 		strings.put("ctlrt", "Catalog");
 		strings.put("ctlna", "Catalog temporary unavailable.");
 		strings.put("cmsrv", "Retrieving data\u2026");
 		strings.put("prgt", "Retrieving data\u2026");
 		strings.put("cnsp", "PeerBox is not yet available in your region.");
 		strings.put("ravif", "Fast");
 		strings.put("ftral", "Featured Albums");
 		strings.put("frlb", "Free");

 		strings.put("gtdwn", "Go to Downloads");
 		strings.put("htpcs", "Hot Picks");
 		strings.put("invfcmd", "Invite a friend");
 		strings.put("nwrls", "New Releases");
 		
 		strings.put("next", "Next");
 		strings.put("ntavl", "Not available");
 		strings.put("prc", "Price");
 		strings.put("bycm", "Buy");
 		strings.put("idcm", "Identify");
 		strings.put("invt", "Invite by SMS");
 		strings.put("rccmd", "Record");
 		strings.put("rnglm", "mid, up to 2Mb");
 		strings.put("wfrmt", "Searching");
 		strings.put("invsmssn", "Send");
        strings.put("smsngs", "Similar Songs");
 		strings.put("cpsng", "This song will be available soon. Add it to wishlist or view similar tracks, free track included.");
 		strings.put("unknw", "Unknown");
 		strings.put("invf", "Invite a friend to PeerBox, and get more bonus tracks!");
 		strings.put("alar", "Albums and Artists");
 		
 		// bsrst and rsmp differ here only in "billing SMS messages" versus "SMS messages". In
 		// fillStrings their texts are identical.
 		strings.put("bsrst", "You have not allowed PeerBox to send billing SMS messages.Sending SMS is required purchase content. To be able to purchase content, please restart PeerBox and answer \"Yes\" when asked to allow SMS sending");

 		strings.put("bnrl", "New Releases ");
 		strings.put("cnfpr2", "Purchase this song?");
 		strings.put("cnfpr3", "Start download?");
 		strings.put("cnfpr1", "");
 		strings.put("cprgh", "Identified.");
 		strings.put("detalb", "Album: ");
 		strings.put("detart", "Artist: ");
 		strings.put("detyr", "Year: ");
 		
 		// ereg, erup and allcte share one text. Changing the connection-failure wording means
 		// editing all three in both methods.
 		strings.put("ereg", "Failed to connect to the Internet. PeerBox cannot proceed. Please check your Internet connection and restart PeerBox.");
        strings.put("erup", "Failed to connect to the Internet. PeerBox cannot proceed. Please check your Internet connection and restart PeerBox.");
 		strings.put("ebsm", "Failed to send billing SMS. Purchase was not executed. Please try again.");
        strings.put("fsft", "Search results");
 		strings.put("fsnt", "Free songs");
 		strings.put("fsrst", "You have not allowed PeerBox to read/write user data. Access to file system is required for PeerBox operation. Please restart PeerBox and answer \"Yes\" when asked to allow read/write user data.");
 		strings.put("gesm", "Similar Songs");
 		strings.put("hld", "Hold");
 		strings.put("idfl", "The song was not identified");
 		strings.put("idtm", "Recording\u2026");
 		strings.put("idtit", "Record any part of a song and we will identify it for you.");
 		strings.put("smpr", "Failed to send the invitation SMS. Bonus points will not be added. Please try again.");
		// The key "Kb" is distinct from "kbs" and from a lower-case "kb", because Hashtable
		// compares keys with equals, which is case-sensitive.
		strings.put("Kb", "Kb");
        strings.put("muslm", "mp3, up to 10Mb");
        // nbps matches its fillStrings value exactly, so it reads the same after either method.
        strings.put("nbps", "Not enough bonus points, invite some friends to get more bonus points");
		strings.put("permp", "Not enough permissions. Unable to proceed.\nFor best experience, please set security permissions for PeerBox. In the phone menu, go to File Manager and then Applications. In Applications, choose PeerBox, push More, Permissions. For each permission, push Select and choose Never Ask.");
        strings.put("piclm", "jpg, png, bmp up to 2Mb");
        strings.put("plyng", "Playing");

        strings.put("prgl", "Progress");
        strings.put("rconm", "Reconnecting to server...");
        strings.put("rsmp", "You have not allowed PeerBox to send SMS messages.Sending SMS is required purchase content. To be able to purchase content, please restart PeerBox and answer \"Yes\" when asked to allow SMS sending");
        strings.put("rply", "Play");
        strings.put("sngr", "This should be enough. Please select \"Identify\" from the \"More\" menu");
        strings.put("stp", "Pause");
        strings.put("usmer", "Unknown error during SMS sending");

        strings.put("vilm", "3gp or mp4, up to 30Mb");
        strings.put("wfrmm", "Please wait...");
		strings.put("hlptxt", "For best experience, please set security permissions for PeerBox. In the phone menu, go to File Manager and then Applications. In Applications, choose PeerBox, push More, Permissions. For each permission, push Select and choose Never Ask.");
 		
		strings.put("allcte", "Failed to connect to the Internet. PeerBox cannot proceed. Please check your Internet connection and restart PeerBox.");
 		strings.put("dftil", "PeerBox");
        strings.put("latr", "Later");
        strings.put("msgtl", "Message");
 		// sminy and smted are fragments around a count. For example, "...You can now download " +
 		// "5" + " bonus tracks. Would you like to choose your free tracks now?" forms one message.
 		strings.put("sminy", "Thank you for recommending PeerBox! You can now download ");
 		strings.put("idnna", "Sorry, on-the-air identification is not supported on your phone.");
 		strings.put("bnart", "Artists ");
 		strings.put("bngen", "Genres ");
 		strings.put("bnsrl", "New Releases ");

		strings.put("chnls", "Channels");
 		strings.put("cnct", "Go Online");
 		strings.put("copt", "The file appears to contain copyrighted content. It is not currently available for download");
 		strings.put("cusi", "Your customer ID is:");
 		strings.put("dlfa", "Delete from PeerBox");
 		strings.put("dfdk", "Delete from Storage");
        strings.put("msdc", "Delete message?");
        strings.put("empfl", "Please provide your friend's phone number");
        strings.put("fetna", "This is not available in Offline mode. Push 'Go Online' to connect to the network.");
        strings.put("fdbk", "FeedBack");
        strings.put("gnre", "Genre");
        strings.put("gfln", "Failed to connect to the Internet. Push 'Retry' to try again. Push 'Cancel' to work in offline mode.");
 		strings.put("gonln", "Go Online");
 		strings.put("ldnp", "Listen");
		strings.put("msgbx", "Messages");
 		// The leading space is part of the key, just as in fillStrings. Only a lookup that passes
 		// " offc" with the space finds this entry.
 		strings.put(" offc", "The file appears to contain offensive content. Continue downloading?");
 		strings.put("ofmod", "Offline Mode");
 		strings.put("ofmsg", "Working in Offline mode. Most features will not be available. Choose 'Go Online from the main menu to go to Online mode.");
 		strings.put("perod", "Period");
 		strings.put("plyus", "Playing is not available on your phone. You can find this file in ");
        strings.put("prvw", "Listen");
        strings.put("prvna", "Message");
        
 		strings.put("rcms1", "Hi! Check out a cool ");
 		
 		strings.put("rcms2", " I got with PeerBox. Open PeerBox to see my message. Go to wap.app-portal.example/a19 to get PeerBox.");
 		
 		strings.put("rcmnb", "Enter the number of a friend to send an SMS with your recommendation.");
 		strings.put("rcmd", "Recommend");
 		strings.put("rtry", "Retry");
 		strings.put("sndr", "From:");
 		strings.put("smted", " bonus tracks. Would you like to choose your free tracks now?");
 		strings.put("sppr", "Support");
 	
 		strings.put("sptxt", "Questions? Comments? Problems? Please write an e-mail to support@app-home.example. Please make sure to add your unique Customer ID, phone number and PeerBox version to the e-mail.\n");                
 		strings.put("versn", "PeerBox version: ");
 		
        strings.put("cnlna", "Build your own Video Channel with PeerBox! Make your own videos with your camcorder or built-in phone camera , and show them to the world! Coming soon on PeerBox Mobile!");

        strings.put("fedbt", "Enter your feedback");
        
        strings.put("sbmt", "Submit");

        strings.put("clpna", "Clip unavailable");
 		strings.put("clper", "Failed to download clip");
        strings.put("phemp", "Please provide your friend's phone number");

        // smssn, smspc, smsvd, smsrn and smsch hold single nouns in this set. They fit into the
        // gap between the rcms1 and rcms2 fragments.
        strings.put("smssn", "song");
        strings.put("smspc", "picture");
        strings.put("smsvd", "video");
        strings.put("smsrn", "ringtone");
        strings.put("smsch", "channel");
        
        strings.put("rechlp", "Recommend Help");
        strings.put("rchlp", "If you like a song, a video, a picture, or anything else you get with PeerBox, you can recommend it to your friends. When you push the \"Send\" button on the Recommend screen, an SMS message will be automatically sent to your friend. The message will inform your friend about the recommendation, and provide them a link to download PeerBox if they don\u2019t have it installed yet.\nPrivacy Note: Your friends\u2019 numbers are passed to Calvora when you recommend by SMS.\nCalvora will not disclose any phone numbers to any 3rd party.");

        strings.put("srctl", "Quick Search");
 		strings.put("fltrt", "Please enter the first letters of the item you are looking for");
 		strings.put("itfl", "starts with:");
 		// "of" is padded on both sides so it can join two numbers directly, for example "3" + " of
 		// " + "10" gives "3 of 10".
 		strings.put("of", " of ");
 		strings.put("lmtp2", " smaller than 500KB");
  		// tims starts with a space so a count can be prepended, as in "4" + " times".
  		strings.put("tims", " times");
  		// onstr through fvstr carry one to five leading asterisks in key order on, tw, th, fr, fv.
  		// The star count lives in the text, so an edit must keep it.
  		strings.put("onstr", "* (I hate it!)");
 		strings.put("twstr", "** (Not at all)");
 		strings.put("thstr", "*** (So-so)");
 		strings.put("frstr", "**** (It's nice)");
 		strings.put("fvstr", "***** (Love it!)");
 		strings.put("lmtp", "3gp files");
 		strings.put("cars", "Cars");
 		strings.put("uplor", "Author");

 		strings.put("anim", "Animation");
 		strings.put("addfv", "Add to Favorites");
 		
 		strings.put("frger", "Your phone number is not found in our database. Please contact support at www.app-home.example");
 		strings.put("fusern", "Enter your Nickname");
 		
 
 		strings.put("vids", "Videos");
 		strings.put("frrsu", "Item was successfully removed");
 		strings.put("rmins", "Item was successfully removed");
 		strings.put("all", "All");
 		strings.put("alrdp", "You already bought this item. Do you want to download it for free.");
 		
 		strings.put("selcr", "Choose Criteria");
 		
 		 		
 		strings.put("selvd", "Browse for file");
 		strings.put("choosc", "Choose category");
 		strings.put("pets", "Pets");
 		
 		// The first put of "date". The later put of "date" in this method replaces it, so "Added"
 		// is never what a lookup returns after loadStrings.
 		strings.put("date", "Added");
 		strings.put("uplod", "Upload");
 		strings.put("videt", "Upload - Step 1");
 		strings.put("uplst2", "Upload - Step 2");
 		strings.put("upprg", "Uploading. Please, wait");
 		
 		
 		strings.put("fillf", "Fill all fields");
 		strings.put("gams", "Games");
 		// revis ends with a space so a name can follow it directly, as in "by " + "name".
 		strings.put("revis", "by ");
 		strings.put("favor", "Favorites");
 		strings.put("art","Art");
 		
 		strings.put("slcat", "Category");
 		strings.put("slctcm", "Category");
 		strings.put("cmdy", "Comedy");
 		strings.put("cmptr", "Computers");
 		strings.put("logtl", "Login");
 		
 		strings.put("mychan", "My channel");
 		strings.put("gtpg", "Go to page");
 		strings.put("bkchl", "Back to Channels");
		
 		// titl and uptit differ here ("Name" versus "Title") but share one text in fillStrings. A
 		// mix-up between the two keys shows only in English.
 		strings.put("titl", "Name");
 		
 		strings.put("uptit", "Title");
 		strings.put("forps", "Remind Password");
		
 		strings.put("passin", "The nickname/password combination was not found.");
 		
 		strings.put("ioprb", "Can't open file");
 
 		strings.put("usern", "Nickname");
 		
		strings.put("usrtak", "Nickname already taken, please chose another one.");
 		strings.put("strt", "Vote");
 		strings.put("pssnm", "Passwords do not match");
 		
 		strings.put("passw", "Password");
 		
 		strings.put("smnt", "Your password was sent to you by SMS");
 		
 		strings.put("musc", "Music");
 		
		strings.put("fvadd", "The item has been added to your favorites.");
 		strings.put("iltp", "Only 3gp files are supported");
 		strings.put("pscnf", "Confirm Password");
 		
 		strings.put("flltt", "Please enter the title");
 		strings.put("noflu", "Please, choose a file");
 		strings.put("prvpg", "Previous page");
 		
 		strings.put("natr", "Nature");
 		strings.put("brws", "Channels");
 		strings.put("viwd", "Viewed");
				
 		strings.put("uplfl", "File path");
 		strings.put("plpe", "General");
		strings.put("altp", "Allowed file types:");
 		strings.put("regis", "Register");
 		strings.put("ratng", "Rating");
 		strings.put("unker", "Service temporary unavailable");
		strings.put("nxtpg", "Next Page");
 		strings.put("smlusr", "Nickname should be 4 to 8 symbols");
 		strings.put("smlps", "Password should be 4 to 6 symbols");
 		strings.put("vups", "Thanks! Your item has been uploaded to PeerBox  channels! You will be able to see it in your channel in a 10 minutes.");
 		
 		strings.put("sprt", "Sports");
 		strings.put("page", "Page");
 		
 		strings.put("tags", "Tags");
 		strings.put("tgslb", "Tags");
 		strings.put("uptag", "Tags, space separated");
 		// favrm and rmitm hold "Remove" while rmfrn holds "Delete". In fillStrings all three hold
 		// the same word.
 		strings.put("favrm", "Remove");
 		strings.put("rmitm", "Remove");
 		strings.put("rmimc", "Remove this item from your channel?");
 		strings.put("fvrmc", "Remove this item from Favorites?");
 		
 		
 		strings.put("szprb", "File is too big");
 		
 		strings.put("htpks", "Hot Picks");
 		strings.put("ratup", "Thank you. Your vote has been counted.");
 		
 		strings.put("blerr", "Purchase is temporarily unavailable. Please try again later.");
 		
		strings.put("new", "New");
		strings.put("p2psr", "Search");
		
 		strings.put("top", "Top");
		strings.put("more", "More");

 		strings.put("strm", "View");

 		
 		strings.put("plprb", "Streaming temporarily unavailable. You can download the item instead.");
 		strings.put("uprtl", "Uploading\u2026");
 		
 		
 		strings.put("plmpr", "Can't play this file");
 		
 		strings.put("shtwn", "Shutdown the application ?");

 		strings.put("fllscr", "Fullscreen");
 		
 		strings.put("nrmscr", "Normal screen");
 		
 		
 		strings.put("namem", "Sorry, There is not enough memory to load this picture");
 		strings.put("rfrsh", "Refresh galery");

 		strings.put("scrmd", "Select screen mode");
 		strings.put("viewf", "View");
 		strings.put("alansw", "You have already answered this question");
		strings.put("edit", "Edit Profile");
 		strings.put("sndmsg", "Send Mess.");
 		strings.put("myprfl", "My Stuff");

 		strings.put("logt", "Logout");
 		strings.put("votac", "Your vote was accepted!");
 		strings.put("slfvt", "You are not allowed to vote for your own item!");
 		strings.put("dblvt", "You already voted!");
		strings.put("phonm", "Phone:");
 		strings.put("email", "E-Mail:");
 		strings.put("comms", "Comment:");

 		strings.put("flmph", "Please enter your phone number and email");
 		strings.put("sperr", "Error submitting support request. Try again");
 		strings.put("spsbt", "Thank You.You request has been accepted.");
 		strings.put("rmfrn", "Delete");

 		strings.put("rmfrc", "Remove from the list?");
 		strings.put("rmfrsuc", "Friend succesfully removed from the list");

 		strings.put("crmsg", "Create Message");
 		strings.put("to", "To:");
 		
 		strings.put("msgsnt", "Thank You.You message was sent");
 		
 		strings.put("male", "Male");
 		strings.put("feml", "Female");
 		strings.put("sngl", "Single");
		strings.put("mrrid", "Married");
 		strings.put("edprf", "Edit profile");
 		strings.put("stavt", "Change userpic");
 		strings.put("gndr", "Gender");
 		strings.put("cntry", "Coutry");
 		strings.put("mrtst", "Marital status");
 		strings.put("age", "Age:");
 		strings.put("vwaut", "See Author");
 		strings.put("city", "Town:");
 		strings.put("about", "About:");
 		strings.put("intrs", "Interests:");
 		strings.put("views", "Views:");
 		strings.put("votes", "Votes:");
 		strings.put("nentr", "Not entered");
 		strings.put("prfup", "Profile updated");
 		strings.put("byvid", "Buy this video?");
 		strings.put("notty", "Notification");
 		strings.put("fltpe", "Recommendation");
 		strings.put("prstp", "Personal message");
 		strings.put("txttp", "Text");
 		// This second put of "date" overwrites "Added", so after loadStrings a lookup of "date"
 		// returns "Date".
 		strings.put("date", "Date");
 		strings.put("time", "Time");
 		strings.put("rcmdd", "Recommended");
 		strings.put("reply", "Reply");
 		strings.put("frnch", "Friend's channel");
 		strings.put("mngfr", "Manage friends");
 		strings.put("fndfr", "Find friends");
 		strings.put("frdof", "I am friend of");
 		strings.put("upsts", "Updating status...");
 		strings.put("usrch", "View Channel");
 		strings.put("adtfr", "Add as friend");
 		
 		strings.put("ilkyu", "I like you");

 		strings.put("fradd", "Friend succesfully added");
 		
 		strings.put("hvtlg", "Please log in or register to use this feature!");
 		strings.put("slfvot", "You are not allowed to vote for youself!");
 		strings.put("alrdl", "You already voted!");
 		strings.put("viwsnd", "View Profile");
 		strings.put("anoni", "Anonymous");
 		strings.put("agfro", "From Age:");
 		strings.put("agto", "To Age:");
 		strings.put("any", "Any");
 		strings.put("flunv", "File is unavailable");
		
 		// msghlp through lsuhl are identical to their fillStrings values. These help texts are
 		// English whichever set ran last.
 		strings.put("msghlp", "Your mailbox. This is where you can view the messages and recommendations sent to you by other users and diffrent kinds of informational messages.");
		strings.put("srchl", "For each category, press Select menu to view the available files.\nFor each file, open the More menu to view the available actions.");
		strings.put("bnshlp", "Track how many free files you have accumulated.\nFor each category, press Select to view the available files or sub categories.\nFor each file, open the More menu to view the available actions.");
		strings.put("ctlhp", "Browse our catalog by various categories.\nFor each category, press Select to view the available files or sub categories.\nFor each file, open the More menu to view the available actions.");
		strings.put("dwnhp", "You can see all of your running and finished downloads here.\nPercentage is shown for files that are still being downloaded.\nFiles that have been identified as copyrighted, and have not been purchased, are marked as \"On Hold\".\nFor each file, open the More menu to view the available actions.");
		strings.put("idnhp", "Identify help");
		strings.put("srhhp", "Type in the file name/artist.\nIn order to change category, open the More menu and choose Category.\nPress Search.\nFor each file, open the More menu to view the available actions.");
		strings.put("invhp", "Type in the phone number of a friend.\nIn order to add another phone number, open the More menu and select Add Number.\nFor every invitation you will receive 5 free bonus songs.");
		strings.put("brwhp", "Enter the channel of your choice to see the videos and images. For each file, open the \"More\" menu to view the available actions.");
		strings.put("chnhp", "Channels help");
		strings.put("favhp", "Favorites help");
		strings.put("uplhp", "Type in the title and add tags (Tags are optional).\nIn order to change category, open the More menu and choose Category.\nPress Next.\nSelect file to upload from gallery.");
		strings.put("mychhp", "My details - Information about yourself you allow others to see\nMy channel - Your uploaded pictures and videos\nInvite a friend - Send an SMS invitation about PeerBox to your friend\nFriends Channel - \u041ciew all the videos and pictures uploaded by your friends\nManage friends - View your friends\u2019 details.\nFind Friends - Find new friends according to your location, interests, etc.\nI am a friend of - \u0421heck out who added you to their friend\u2019s list.\nFavorites - Your favorite videos and pictures.");
		strings.put("lghlp", "Type in your nickname and password and press Submit.\nIn order to register, open the More menu and select Register.\n(If you forgot your password select Remind Password.)");
		strings.put("htpcsh", "Files we feel are worth viewing.");
		strings.put("mlbhp", "This is where you can view recommendations and messages made to you by your Friends.");
		strings.put("lsuhl", "You can view recently added files here.\nFor each file, open the More menu to view the available actions.");
		strings.put("lstup", "Just added");
		strings.put("prcsg", "Processing...");
		strings.put("recmr", "Receiving more...");
		strings.put("frnd", "Your friend");
		strings.put("fnded", "Friended you");
		strings.put("mutfr", "Mutual friends");
		strings.put("strna", "Streaming is not available for this item");
        
		// bufrn and strna belong to streaming. strna refers to one item, while plprb covers
		// streaming in general.
		strings.put("bufrn", "Buffering, please wait");
 		strings.put("avtch", "Userpic is changed");
 		strings.put("fryor", "You can't add yourself");
 		
 		strings.put("mydetal", "My details");
 		strings.put("aldfr", "User already in friends list.");
 		strings.put("uplbg", "File will be uploaded in the background.");
 		// upbcm and concmd both hold "OK" as separate keys, so relabelling one button does not
 		// change the other.
 		strings.put("upbcm", "OK");
 		strings.put("reclst", "List of recipients");
 		
 		strings.put("adhnd", "Add number");
 		strings.put("stavtr", "Set as userpic");
 		strings.put("frinof", "friend of");
 		strings.put("locon", "Location");
 		// addisc matches its fillStrings value exactly, so this notice reads the same in either
 		// language.
 		strings.put("addisc", "This channel contains materials that may be inappropriate to audience under the age of 18. By clicking \"Yes\" you certify that you are over 18 years old and have the right to access such materials. If you are younger than 18, please click \"No\"");
        strings.put("nxtms", "Next mess.");
        // Last key of the English set. Keys present here but missing from fillStrings would keep
        // this English text after a switch unless clearStrings runs first.
        strings.put("prvms", "Prev. mess.");

	}
    
    /** Returns the text stored under the given key, or null if there is none. */
    public static String getString(Object key) {
    	// Hashtable.get matches by equals and hashCode, so the key must have the same content as
    	// the stored one, spaces and case included, such as " offc" with its leading space. The
    	// result is null for an unknown key and after clearStrings. A null key makes Hashtable
    	// throw NullPointerException, and so does a call made before any constructor has created
    	// the table. The cast cannot fail for entries put by this class, because every value they
    	// store is a String literal.
    	return (String) strings.get(key);
    }
}
