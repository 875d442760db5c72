package com.dalnotia.peerbox.visual.UserProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dalnotia.peerbox.testing.App.get;
import static com.dalnotia.peerbox.testing.App.page;
import static com.dalnotia.peerbox.testing.App.request;
import static com.dalnotia.peerbox.testing.App.rows;
import static com.dalnotia.peerbox.testing.App.text;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Rule;
import org.junit.Test;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.testing.App;
import com.dalnotia.peerbox.testing.Emulator;
import com.dalnotia.peerbox.testing.StandIn;
import com.dalnotia.peerbox.view.TitledCanvas;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.ListItemIcon;
import com.dalnotia.peerbox.visual.MainScreen;
import com.dalnotia.peerbox.visual.ProgressForm;
import com.dalnotia.peerbox.visual.RecommendForm;
import com.dalnotia.peerbox.visual.SmsSenderForm;
import com.dalnotia.peerbox.visual.Details.ProfileDetailsScreen;

import standin.MusicServiceHost;
import standin.ProfileRoutes;

/**
 * Main-menu item 0, My Stuff, against the profile stand-in (standin.ProfileRoutes on the accounts of
 * stubs/data/channels/users.txt): the counts and my details, finding users and acting on one, the friends,
 * favorites and own items lists, invitations and recommendations, and the logout.
 */
public class MyStuffTest {

    @Rule
    public StandIn standIn = new StandIn();

    private Emulator emulator;

    /** Starts the app online as alice (V1001). */
    private void start() {
        emulator = App.start();
        App.account("alice", "V1001");
        App.answer(emulator, true);
    }

    /** Opens My Stuff from the main menu and waits for its counts. */
    private MyProfileForm myStuff() {
        App.menu(emulator, 0);
        MyProfileForm form = await(MyProfileForm.class);
        Emulator.await("the counts", () -> !text("upsts").equals(get(BaseForm.class, "subtitle", form)));
        return form;
    }

    /** Opens the row of My Stuff with this number. */
    private void row(int n) {
        MyProfileForm form = await(MyProfileForm.class);
        while (form.getSelectedIndex() != n) {
            App.key(form, form.getSelectedIndex() < n ? Canvas.DOWN : Canvas.UP);
        }
        emulator.press(text("mssl"));
    }

    private <T extends Displayable> T await(Class<T> kind) {
        return App.await(emulator, kind);
    }

    /** Waits for a list with this title and returns its rows. */
    private List<String> list(String title) {
        Emulator.await("the list " + title, () -> {
            Displayable d = emulator.current();
            Displayable covered = coveredList(d);
            if (covered != null) {
                MobilBoom.getInstance().show(covered);
                return false;
            }
            return d instanceof BaseForm && title.equals(get(BaseForm.class, "title", d));
        });
        return rows((BaseForm) emulator.current());
    }

    /**
     * A list's wait screen is shown from a thread of its own, which can come after the stand-in's fast answer and
     * cover the list already shown: that list, or null.
     */
    private static Displayable coveredList(Displayable d) {
        Object task = d instanceof ProgressForm ? get(ProgressForm.class, "cancelAction", d) : null;
        if (task == null || !task.getClass().getSimpleName().equals("ContentLoadResultTask")) {
            return null;
        }
        Object loader = get(task.getClass(), "owner", task);
        Object list = get(loader.getClass(), "owner", loader);
        boolean shown = (Integer) get(list.getClass(), "loadedPage", list) >= 0;
        return shown ? (Displayable) get(list.getClass(), "view", list) : null;
    }

    private static String subtitle(BaseForm list, int row) {
        return (String) get(ListItemIcon.class, "subtitle", list.getMenuItem(row));
    }

    /** Waits for a result (ConfirmForm), returns its text and closes it. */
    private String result() {
        ConfirmForm[] result = new ConfirmForm[1];
        Emulator.await("a result", () -> {
            Displayable d = emulator.current();
            result[0] = d instanceof ConfirmForm ? (ConfirmForm) d : null;
            return result[0] != null && page(result[0]).trim().length() > 0;
        });
        emulator.press(text("concmd"));
        return page(result[0]).trim();
    }

    /** Answers Yes to a question (ConfirmForm) with this text. */
    private void confirm(String question) {
        Emulator.await(question, () -> {
            Displayable d = emulator.current();
            return d instanceof ConfirmForm && page((TitledCanvas) d).trim().equals(question);
        });
        Displayable asked = emulator.current();
        emulator.press(text("yscmd"));
        Emulator.await("the question to go", () -> emulator.current() != asked);
    }

    private ProfileDetailsScreen details(String contains) {
        Emulator.await("the profile with " + contains, () -> {
            Displayable d = emulator.current();
            return d instanceof ProfileDetailsScreen && page((TitledCanvas) d).contains(contains);
        });
        return (ProfileDetailsScreen) emulator.current();
    }

    private void choice(String label, String value) {
        Form form = (Form) emulator.current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                ChoiceGroup group = (ChoiceGroup) form.get(i);
                for (int j = 0; j < group.size(); j++) {
                    if (group.getString(j).equals(value)) {
                        group.setSelectedIndex(j, true);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no " + value + " in " + label);
    }

    private ProfileRoutes profiles() {
        return ProfileRoutes.of(standIn.<MusicServiceHost>host("api.musicservice.example"));
    }

    @Test
    public void myStuffShowsTheCountsAndMyDetailsAreSavedAndComeBack() throws Exception {
        start();
        MyProfileForm form = myStuff();
        // two own items, no friends (so none of their items), bob has alice as a friend, no favorites
        assertEquals(Arrays.asList(" (2)", " (0)", " (0)", " (1)", " (0)"), Arrays.asList(subtitle(form, 1),
                subtitle(form, 3), subtitle(form, 4), subtitle(form, 6), subtitle(form, 7)));

        row(0);
        details("London");
        emulator.press(text("edit"));
        await(ProfileEditForm.class);
        emulator.type(text("age"), "35");
        choice(text("cntry"), "France");
        emulator.type(text("city"), "Paris");
        emulator.type(text("about"), "Hello all");
        choice(text("intrs"), "Sports");
        emulator.press(text("sbmt"));
        assertEquals(text("prfup"), result());

        details("Paris");
        emulator.press(text("edit")); // the interest chosen is chosen again
        ProfileEditForm again = await(ProfileEditForm.class);
        ChoiceGroup interests = (ChoiceGroup) again.get(again.size() - 1);
        assertEquals("Sports", interests.getString(interests.getSelectedIndex()));
        emulator.press(text("back"));
        details("Paris");
        emulator.press(text("back"));
        row(0);
        String page = page(details("Paris"));
        assertTrue(page, page.contains(text("age") + "35"));
        assertTrue(page, page.contains("Paris,France"));
        assertTrue(page, page.contains(text("about") + "Hello all"));

        // a city longer than the form's field, saved from another phone
        request("/Profiles/UserUpdate.ashx?vimei=V1001&Country=FR&City=Stratford-upon-Avon");
        emulator.press(text("back"));
        row(0);
        details("Stratford-upon-Avon");
        emulator.press(text("edit"));
        assertTrue(Emulator.text(await(ProfileEditForm.class)).contains("\nStratford-upon-Avon\n"));
    }

    @Test
    public void usersAreFoundByNickAndCountryAndAddedLikedMessagedAndTheirChannelViewed() {
        start();
        myStuff();
        row(5);
        UserSearchForm search = await(UserSearchForm.class);
        emulator.type(text("usern"), "BO");
        emulator.press(text("rfsch"));
        assertEquals(Collections.singletonList("bob"), list(text("fsft")));
        emulator.press(text("back"));
        Emulator.await("the search", () -> emulator.current() == search);
        emulator.type(text("usern"), text("any"));
        choice(text("cntry"), "United Kingdom");
        emulator.press(text("rfsch"));
        assertEquals(Collections.singletonList("alice"), list(text("fsft")));
        emulator.press(text("back"));
        Emulator.await("the search", () -> emulator.current() == search);
        choice(text("cntry"), "Germany");
        emulator.press(text("rfsch"));
        assertEquals(Collections.singletonList("bob"), list(text("fsft")));

        emulator.press(text("adtfr"));
        assertEquals(text("fradd"), result());
        list(text("fsft"));
        emulator.press(text("adtfr"));
        assertEquals(text("aldfr"), result());
        list(text("fsft"));
        emulator.press(text("ilkyu"));
        assertEquals(text("votac"), result());
        list(text("fsft"));
        emulator.press(text("ilkyu"));
        assertEquals(text("alrdl"), result());
        list(text("fsft"));

        emulator.press(text("fsfdt"));
        assertTrue(page(details("bob")).contains("Berlin"));
        emulator.press(text("sndmsg"));
        await(SendMessageForm.class);
        emulator.press(text("crmsg"));
        await(TextBox.class).setString("See you at the skate park");
        emulator.press(text("concmd"));
        await(SendMessageForm.class);
        emulator.press(text("invsmssn"));
        assertEquals(text("msgsnt"), result());
        ProfileRoutes.Message message = profiles().inboxes.get("bob").get(0);
        assertEquals("alice", message.from);
        assertEquals("See you at the skate park", message.text);

        details("bob");
        emulator.press(text("back"));
        list(text("fsft"));
        emulator.press(text("usrch"));
        assertTrue(list("bob's channel").containsAll(Arrays.asList("Skateboard fail", "Mountain road")));
    }

    @Test
    public void theFriendsListsFavoritesAndMyChannelListAndRemove() throws Exception {
        request("/Profiles/AddFriend.ashx?vimei=V1001&User=bob");
        request("/upload/FavoritesAdd.ashx?vimei=V1001&ItemID=101");
        start();
        myStuff();
        row(4);
        assertEquals(Collections.singletonList("bob"), list("alice's friends"));
        emulator.press(text("rmfrn"));
        confirm(text("rmfrc"));
        assertEquals(text("rmfrsuc"), result());
        assertEquals(Collections.emptyList(), list("alice's friends"));

        MobilBoom.getInstance().show(MyProfileForm.getInstance());
        row(6);
        assertEquals(Collections.singletonList("bob"), list("alice " + text("frinof")));

        MobilBoom.getInstance().show(MyProfileForm.getInstance());
        row(7);
        assertEquals(Collections.singletonList("Skateboard fail"), list(text("favor")));
        emulator.press(text("favrm"));
        confirm(text("fvrmc"));
        result();
        assertEquals(Collections.emptyList(), list(text("favor")));

        MobilBoom.getInstance().show(MyProfileForm.getInstance());
        row(1);
        assertEquals(Arrays.asList("Dancing dog", "Harbour at dusk"), list(text("mychan")));
        emulator.press(text("rmitm"));
        confirm(text("rmimc"));
        assertEquals(text("rmins"), result());
        assertEquals(Collections.singletonList("Harbour at dusk"), list(text("mychan")));
    }

    @Test
    public void anEmptyNumberListIsRefusedAndInvitationsAndRecommendationsAreRecorded() {
        start();
        emulator.press(text("invfcmd"));
        await(SmsSenderForm.class);
        emulator.press(text("invsmssn"));
        assertEquals(text("empfl"), await(Alert.class).getString());
        MobilBoom.getInstance().show(MobilBoom.getSmsSenderForm());
        await(SmsSenderForm.class);
        emulator.type(text("invlab"), "+4915550001");
        emulator.press(text("adhnd"));
        emulator.type(text("invlab"), "+4915550002");
        emulator.press(text("invsmssn"));
        Emulator.await("the invitation", () -> profiles().invitations.size() == 1);
        assertEquals("+4915550001;+4915550002;", profiles().invitations.get(0).param("mobilenumbers"));
        // the emulator sends no SMS
        Emulator.await("the failure", () -> {
            Displayable d = emulator.current();
            return d instanceof Alert && text("smpr").equals(((Alert) d).getString());
        });

        MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
        myStuff();
        row(1);
        list(text("mychan"));
        emulator.press(text("rcmd"));
        RecommendForm recommend = await(RecommendForm.class);
        emulator.press(text("invsmssn"));
        assertEquals(text("invpha"), await(Alert.class).getString());
        MobilBoom.getInstance().show(recommend);
        await(RecommendForm.class);
        emulator.type(text("invlab"), "+4915550003");
        emulator.press(text("invsmssn"));
        Emulator.await("the thanks", () -> {
            Displayable d = emulator.current();
            return d instanceof TitledCanvas && page((TitledCanvas) d).startsWith(text("sminy"));
        });
        Emulator.await("the recommendation", () -> profiles().recommendations.size() == 1);
        assertEquals("+4915550003;", profiles().recommendations.get(0).param("RecepientPhones"));
        assertEquals("102", profiles().recommendations.get(0).param("ItemID"));
    }

    @Test
    public void logoutReturnsToTheMainMenuAndMyStuffAsksForTheLoginAgain() {
        start();
        myStuff();
        emulator.press(text("logt"));
        await(MainScreen.class);
        emulator.press(text("mssl"));
        emulator.awaitTitle(text("logtl"));
        emulator.type(text("usern"), "bob");
        emulator.type(text("passw"), "4321");
        emulator.press(text("sbmt"));
        MyProfileForm form = myStuffShown();
        assertEquals(" (1)", subtitle(form, 4));
        assertEquals("bob", FileInfoStore.getInstance().getNick());
    }

    private MyProfileForm myStuffShown() {
        MyProfileForm form = await(MyProfileForm.class);
        Emulator.await("the counts", () -> !text("upsts").equals(get(BaseForm.class, "subtitle", form)));
        return form;
    }
}
