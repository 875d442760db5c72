package com.dalnotia.peerbox.util;

import java.util.Hashtable;

/**
 * Holds one key-to-text table in a static field, so every instance shares it. getInstance hands
 * out a single lazily created instance.
 */
public final class LocalizedStrings {
	public static LocalizedStrings instance = null;
	/**
	 * Null until the first constructor call. Shared by all instances because it is static.
	 */
	private static Hashtable strings = null;

	/**
	 * Each construction replaces the shared static table with a new empty one. Entries that
	 * fillStrings put into an earlier table are dropped, and loadStrings runs only after the new
	 * table exists.
	 */
	public LocalizedStrings() {
		// Hashtable uses a 0.75 load factor and grows to 2n+1. Starting at 100, it rehashes at 75,
		// 150 and 302 entries (capacity 201, 403, 807). The roughly 430 keys from fillStrings
		// therefore cause three rehashes.
		strings = new Hashtable(100);

		loadStrings();
	}

	/**
	 * Only the first call constructs. Later calls return the same object and never rebuild or
	 * refill the table.
	 */
	public static LocalizedStrings getInstance() {
		if (instance == null) {
			instance = new LocalizedStrings();
		}
		return instance;
	}

	/**
	 * The null check covers the time before any instance is built, when strings is still null.
	 * Clearing empties the table but keeps the existing instance, so getInstance keeps returning
	 * it with no entries until fillStrings runs again.
	 */
	public static void clearStrings() {
		if (strings != null) {
			strings.clear();
		}
	}

	// Russian UI texts, keyed by short message ids
	public static void fillStrings() {
		// The value starts with a space and lacks a subject, so it reads as the end of a sentence
		// that begins elsewhere. Keep the leading space.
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
		strings.put("frfw2", "Идет соединение с сервером, пожалуйста подождите.");
		strings.put("frfcm", "Идет соединение...");
		strings.put("bttext", "Уважаемый Участник бета-тестирования. Срок действия Вашей проверочной версии PeerBox истек. Пожалуйста, нажмите кнопку \"Yes\" (\"Да\") для загрузки новой версии PeerBox или нажмите \"No\" для выхода из программы.");
		strings.put("delcmd", "Стереть");
		strings.put("delcfr", "Стереть файл?");
		strings.put("fsfdt", "Детали");
		strings.put("dicst", "Соглашение");
		strings.put("fsfdl", "Скачать ");
		strings.put("cmlft", "Файл скачан");
		strings.put("rerm1", "Скачивание музыки из P2P будет доступно в следующих версиях PeerBox");
		strings.put("dwfrmt", "Загрузки");
		strings.put("msdl", "Загрузки");
		strings.put("detdr", "Длительн.: ");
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
		// This value is written in Latin letters rather than Cyrillic, like rcms1, rcms2 and the
		// smssn through smsch group. Keep that alphabet when editing these entries.
		strings.put("smstxt", "Obmen failami na mobilnike! Skachaj PeerBox: wap.mobdl.example/a17. Pesni, ringtony, kartinki, video iz P2P i nashego kataloga!");
		strings.put("rffd", "Найти:");
		strings.put("frmem", "Свободно");
		strings.put("rfg", "Игры (скоро)");
		strings.put("itmhlp", "Помощь");
		strings.put("mfrmi", "Опознать");
		strings.put("idna", "Функция \"Опознать\" будет доступна в следующих версиях PeerBox");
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
		strings.put("mssch", "Поиск");
		strings.put("rfsch", "Поиск");
		strings.put("rfttl", "Поиск");
		strings.put("srck", "Строка поиска");
		strings.put("mssl", "Выбрать");
		strings.put("msst", "Настройки");
		strings.put("stttl", "Настройки");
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
		// The trailing space is part of the value, so text placed after it stays separated.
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
		strings.put("ctgtl", "Каталог");
		strings.put("mscat", "Каталог");
		strings.put("ctlrt", "Каталог");
		strings.put("ctlna", "Каталог временно недоступен.");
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
		// ereg, erup and allcte hold the same text under separate keys. Changing one value leaves
		// the others as they are.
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
		strings.put("Kb", "Кб");
		strings.put("muslm", "mp3, до 10Мб");
		// This value is English while the values around it are Russian. So are usmer, rcmdd,
		// addisc and the help texts from msghlp through lsuhl. A lookup returns them unchanged.
		strings.put("nbps","Not enough bonus points, invite some friends to get more bonus points");
		strings.put("permp","Недостаточно полномочий для продолжения работы.\nДля правильного функционирования PeerBox необходимо настроить полномочия для программы. В главном меню телефона, выберите Диспетчер Файлов/Приложения. Установите курсор на PeerBox и выберите Полномочия из меню. Для каждого из полномочий, выставьте \"Без запроса\".");
		strings.put("piclm", "jpg, png, bmp до 2Мб");
		strings.put("plyng", "Проигрывание");
		strings.put("prgl", "Прогресс");
		strings.put("rconm", "Переподключение к серверу...");
		strings.put("rsmp", "Вы не разрешили PeerBox отсылать СМС. Отсылка СМС необходима для покупки контента. Чтобы иметь возможность купить контент, пожалуйста перезапустите PeerBox и нажмите \"Да\" при запросе на посылку СМС.");
		strings.put("rply", "Воспр.");
		strings.put("sngr", "Этого достаточно");
		strings.put("stp", "Пауза");
		strings.put("usmer", "Unknown error during SMS sending");
		strings.put("vilm", "3gp или mp4, до 30Мб");
		strings.put("wfrmm", "Подождите…");
		strings.put("hlptxt", "Для правильного функционирования PeerBox необходимо настроить полномочия для программы. В главном меню телефона, выберите Диспетчер Файлов/Приложения. Установите курсор на PeerBox и выберите Полномочия из меню. Для каждого из полномочий, выставьте \"Без запроса\".");
		strings.put("allcte", "Не удалось установить соединение. Проверьте настройки Интернет и перезапустите PeerBox.");
		strings.put("dftil", "PeerBox");
		strings.put("latr", "Позже");
		strings.put("msgtl", "Сообщение");
		// The trailing space here, and the leading space in smted, make the two read as parts of
		// one sentence with something between them. Editing either edge changes the spacing.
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
		// The key starts with a space. Hashtable matches keys with equals, so a lookup must pass "
		// offc" with the space included.
		strings.put(" offc", "Файл содержит материалы \"для взрослых\". Продолжить загрузку?");
		strings.put("ofmod", "Режим Оффлайн");
		strings.put("ofmsg", "Работа в Оффлайн. Большинство функций будет недоступно. Нажмите \"Подключиться\" в главном меню, чтобы подключиться к сети Интернет.");
		strings.put("perod", "Период");
		strings.put("plyus", "Проигрывание не поддерживается на этом телефоне. Вы можете проиграть его из ");
		strings.put("prvw", "Прослушать");
		strings.put("prvna", "Сообщение");
		// rcms1 ends with ", " and rcms2 starts with a space, so they read as two halves placed
		// around other text. Keep the edge spaces in both.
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
		// The spaces on both sides are part of the value. Trimming them would change how it joins
		// the text next to it.
		strings.put("of", " из ");
		strings.put("lmtp2", " менее 500КБ");
		strings.put("tims", " раз(а)");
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
		// "date" is put earlier in this method with another value. This later put replaces it, so
		// lookups of "date" return this text.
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
		strings.put("upbcm", "OK");
		strings.put("reclst", "Список получателей");
		strings.put("adhnd", "Добавить номер");
		strings.put("stavtr", "Сделать аватором");
		strings.put("frinof", "в друзьях у");
		strings.put("locon", "Местополож.");
		strings.put("addisc", "This channel contains materials that may be inappropriate to audience under the age of 18. By clicking \"Yes\" you certify that you are over 18 years old and have the right to access such materials. If you are younger than 18, please click \"No\"");
		strings.put("nxtms", "След. сообщ.");
		strings.put("prvms", "Пред. сообщ.");
	}

}
