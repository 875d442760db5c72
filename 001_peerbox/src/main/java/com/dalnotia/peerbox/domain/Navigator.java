/*
 * Routes the app between catalog screens: it creates each screen lazily, caches it in a field and
 * shows it through MobilBoom. Show methods decide whether to rebuild the cached screen by
 * comparing ids, page numbers or a loaded flag with the request. They then clear
 * suppressNavigation and show the screen; two of them show it only when it reports loaded.
 * handleCommand sets suppressNavigation before calling a show method, so the methods that check
 * the flag reuse the cached screen instead of building one from the placeholder arguments it
 * passes. showLoading must run before the menu-based methods, because it builds menuScreen and the
 * loading form.
 */
package com.dalnotia.peerbox.domain;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.protocol.CatalogClient;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.AlbumsScreen;
import com.dalnotia.peerbox.view.ArtistAlbumScreen;
import com.dalnotia.peerbox.view.BaseScreen;
import com.dalnotia.peerbox.view.CatalogSectionScreen;
import com.dalnotia.peerbox.view.CollectionScreen;
import com.dalnotia.peerbox.view.EntryListForm;
import com.dalnotia.peerbox.view.FeaturedAlbumsScreen;
import com.dalnotia.peerbox.view.FeaturedListScreen;
import com.dalnotia.peerbox.view.FileListForm;
import com.dalnotia.peerbox.view.ItemListScreen;
import com.dalnotia.peerbox.view.MainMenuScreen;
import com.dalnotia.peerbox.view.RootArtistsScreen;
import com.dalnotia.peerbox.view.SectionArtistsScreen;
import com.dalnotia.peerbox.view.SongDetailsScreen;
import com.dalnotia.peerbox.view.TrackDetailScreen;
import com.dalnotia.peerbox.view.TrackListScreen;
import com.dalnotia.peerbox.view.TrackListScreen2;
import com.dalnotia.peerbox.view.TypeMenuForm;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

public final class Navigator {

    /**
     * Delegates to MobilBoom.getDisplay(), so handleCommand can read the current screen without
     * holding a Display.
     */
    public static Display getDisplay() {
        return MobilBoom.getDisplay();
    }

  
    /**
     * Set to this in the constructor and handed to every screen and to the CatalogClient as their
     * navigator back-reference.
     */
    public Navigator     self;
    /**
     * Single CatalogClient built in the constructor and shared by every screen created here;
     * showAlbumDetails also calls it directly.
     */
    private CatalogClient protocol;
    private MainMenuScreen menuScreen;
    private EntryListForm sectionScreen;
    private ArtistAlbumScreen sectionListScreen;
    private CatalogSectionScreen albumListScreen;
    private CatalogSectionScreen newAlbumListScreen;
    private FileListForm artistBrowseScreen;
    private FileListForm genreBrowseScreen;
    private CatalogSectionScreen  chartListScreen;
    private FileListForm playlistBrowseScreen;
    private CollectionScreen newReleasesScreen; 
    private FeaturedListScreen featuredScreen; 
    private SectionArtistsScreen songListScreen;
    private SectionArtistsScreen altSongListScreen;
    private RootArtistsScreen artistScreen;
    private TrackDetailScreen promoScreen;
    private TrackListScreen2 albumDetailsScreen;
    private AlbumsScreen promoDetailsScreen; 
    private FeaturedAlbumsScreen genreScreen;  
    private ItemListScreen recentScreen;
    private SongDetailsScreen songDetailsScreen;
    private TrackListScreen bonusByArtistScreen;
    private TypeMenuForm searchScreen;
  
   
    /**
     * When true, show methods that check it reshow their cached screen instead of building a new
     * one. markDirty and handleCommand set it, and the show methods reset it to false.
     */
    private boolean suppressNavigation;
    /**
     * Album id the cached albumDetailsScreen was built for; it stays -1 until the first successful
     * load and is left unchanged when a load fails.
     */
    private long                  lastAlbumId            = -1;
    /**
     * Artist id the cached bonusByArtistScreen was built for; a different id forces a rebuild.
     */
    private long                  lastBonusArtistId      = -1;
    /**
     * Form with a running indefinite gauge, rebuilt by showLoading and prepareLoading;
     * rememberCurrent shows it, so one of those must have run first.
     */
    private Form                  loadingForm;
    /**
     * These three images are loaded once in the constructor and passed to every screen; sideImage
     * is taken from the main screen's title background.
     */
    private Image                 topBackground;
    private Image                 bottomBackground;
    private Image                 sideImage;
    
    
    public static boolean animationsEnabled = true;
    /**
     * Screen that was current when rememberCurrent ran; showAlbumDetails returns to it through
     * EntryListForm.showUnavailable when a load fails.
     */
    private Displayable previousScreen;

    /**
     * Makes the next flag-checking show call reuse its cached screen; the flag stays set until a
     * show method clears it.
     */
    public final void markDirty() {
        this.suppressNavigation = true;
    }

    /**
     * self is assigned first because the CatalogClient and every later screen are constructed with
     * it.
     */
    public Navigator() {
        this.self = this;
        this.protocol = new CatalogClient(this.self);
        this.topBackground = ImageCache.getInstance().loadImage(
                "/bg_top.png");
        this.bottomBackground = ImageCache.getInstance().loadImage(
                "/bg_bottom.png");
        this.sideImage = MobilBoom.getInstance().getMainScreen().getTitleBackground();
    }

    /**
     * Builds a fresh loading form titled from the "cmsrv" string, shows it only when _display is
     * true, and then constructs menuScreen. showSections, showAltSections and restoreMain read
     * menuScreen, so this must run before them.
     */
    public final void showLoading(boolean _display) {
        LocalizedStrings strings = LocalizedStrings.getInstance();
        this.loadingForm = new Form(
                LocalizedStrings.getString("cmsrv"));
        this.loadingForm.append(new Gauge("", false, Gauge.INDEFINITE,
                Gauge.CONTINUOUS_RUNNING));
        
        if (_display) {
            MobilBoom.getInstance().show(this.loadingForm);
        }
        this.menuScreen = new MainMenuScreen(this.protocol, this.self,
                this.topBackground, this.bottomBackground, this.sideImage);
    }

    /**
     * Rebuilds the loading form the same way as showLoading but neither shows it nor touches
     * menuScreen, so a later rememberCurrent has a fresh form without the menu being rebuilt.
     */
    public final void prepareLoading() {
        this.loadingForm = null;
        LocalizedStrings strings = LocalizedStrings.getInstance();
        this.loadingForm = new Form(
                LocalizedStrings.getString("cmsrv"));
        this.loadingForm.append(new Gauge("", false, Gauge.INDEFINITE,
                Gauge.CONTINUOUS_RUNNING));
    }
    
    
    /**
     * Records which menu branch was opened last: false after showSections, true after
     * showAltSections.
     */
    public boolean showingAltList;

    /**
     * Opens the first menu item, which must be a Section, through showSection.
     */
    public final void showSections() {
        this.showingAltList = false;
        this.showSection((Section) this.menuScreen.getMenu().getItems().elementAt(0));
    }

    /**
     * Opens the second menu item through showGenreSection; the menu needs at least two items, or
     * elementAt throws.
     */
    public final void showAltSections() {
        this.showingAltList = true;
        this.showGenreSection((Section) this.menuScreen.getMenu().getItems().elementAt(1));
    }

    /**
     * Saves the screen on display so that a failed album load can return to it, then puts up the
     * loading form, which must already exist.
     */
    public final void rememberCurrent() {
        this.previousScreen = MobilBoom.getDisplay().getCurrent();
        MobilBoom.getInstance().show(this.loadingForm);
    }

    public final Displayable getRememberedScreen() {
        return this.previousScreen;
    }

    /**
     * Clears the suppression flag and shows the main menu built by showLoading.
     */
    public final void restoreMain() {
        this.suppressNavigation = false;
        MobilBoom.getInstance().show(this.menuScreen);
    }

    /**
     * Builds the section screen only on the first call; later calls reuse it and ignore the
     * menuEntry they pass.
     */
    public final void showSection(Section menuEntry) {
        this.suppressNavigation = false;
        if (this.sectionScreen == null) {
            this.sectionScreen = new EntryListForm(this.protocol, menuEntry,
                    this.self, this.topBackground, this.bottomBackground,
                    this.sideImage);
        }
        MobilBoom.getInstance().show(this.sectionScreen);
    }

    /**
     * Same rule as showSection for the ArtistAlbumScreen: it is created on the first call only, so
     * a different menuEntry later has no effect.
     */
    public final void showGenreSection(Section menuEntry) {
        this.suppressNavigation = false;
        if (this.sectionListScreen == null) {
            this.sectionListScreen = new ArtistAlbumScreen(this.protocol,
                    menuEntry, this.self, this.topBackground,
                    this.bottomBackground, this.sideImage);
        }
        MobilBoom.getInstance().show(this.sectionListScreen);
    }

    public final void showSongDetails(Artist parentCat, Album album,
            Section menuEntry, int parentState) {
        // Unless suppressed, rebuilds when there is no screen, the screen is not loaded, or it was
        // built for another album id. Example: cached folderId 7 and album id 9 give a new screen.
        // Under suppression album is never dereferenced.
        if (!this.suppressNavigation
                && (this.songDetailsScreen == null
                        || !this.songDetailsScreen.loaded || this.songDetailsScreen.folderId != album
                        .getId())) {
            this.songDetailsScreen = new SongDetailsScreen(this.protocol,
                    parentCat, album, menuEntry, this.self, parentState,
                    this.topBackground, this.bottomBackground, this.sideImage);
        }        
        this.suppressNavigation = false;
        MobilBoom.getInstance().show(this.songDetailsScreen);
    }

    /**
     * Builds a new screen on every unsuppressed call. Under suppression the previous screen is
     * reshown and catalog and menuEntry are ignored, which is how handleCommand code 7 reopens it.
     */
    public final void showAlbumList(Category catalog, Section menuEntry) {
        if (!this.suppressNavigation) {
            this.albumListScreen = new CatalogSectionScreen(this.protocol, catalog,
                    menuEntry, this.self, this.topBackground,
                    this.bottomBackground, this.sideImage);
        }
        this.suppressNavigation = false;
        MobilBoom.getInstance().show(this.albumListScreen);
    }

    /**
     * Same rule as showAlbumList but with its own cached field, so the two lists are reshown
     * independently; handleCommand code 6 lands here.
     */
    public final void showNewAlbumList(Category catalog, Section menuEntry) {
        if (!this.suppressNavigation) {
            this.newAlbumListScreen = new CatalogSectionScreen(this.protocol, catalog,
                    menuEntry, this.self, this.topBackground,
                    this.bottomBackground, this.sideImage);
        }
        this.suppressNavigation = false;
        MobilBoom.getInstance().show(this.newAlbumListScreen);
    }
    
    
    /**
     * Created once with list code 10, the same code handleCommand uses to reopen it; later calls
     * ignore their arguments.
     */
    public final void showArtistBrowse(Artist menuEntry, Section catId) {
        DebugLog.log(menuEntry + "");
        this.suppressNavigation = false;
        if (this.artistBrowseScreen == null) {
            this.artistBrowseScreen = new FileListForm(this.protocol, menuEntry, catId,
                    this.self, 10, this.topBackground, this.bottomBackground, this.sideImage);
        }
        MobilBoom.getInstance().show(this.artistBrowseScreen);
    }

    /**
     * Same rule as showArtistBrowse, with list code 12 to match handleCommand case 12.
     */
    public final void showGenreBrowse(Artist menuEntry, Section catId) {
        DebugLog.log(menuEntry + "");
        this.suppressNavigation = false;
        if (this.genreBrowseScreen == null) {
            this.genreBrowseScreen = new FileListForm(this.protocol, menuEntry, catId,
                    this.self, 12, this.topBackground, this.bottomBackground, this.sideImage);
        }
        MobilBoom.getInstance().show(this.genreBrowseScreen);
    }

    /**
     * Rebuilt on every unsuppressed call, like showAlbumList; handleCommand code 17 reshows the
     * cached chart list.
     */
    public final void showChartList(Category category, Section option) {
        if (!this.suppressNavigation) {
            this.chartListScreen = new CatalogSectionScreen(this.protocol, category,
                    option, this.self, this.topBackground,
                    this.bottomBackground, this.sideImage);
        }
        this.suppressNavigation = false;
        MobilBoom.getInstance().show(this.chartListScreen);
    }
    
    /**
     * Created once with list code 11, matching handleCommand case 11.
     */
    public final void showPlaylistBrowse(Artist menuEntry, Section catId) {
        this.suppressNavigation = false;
        if (this.playlistBrowseScreen == null) {
            
            this.playlistBrowseScreen = new FileListForm(this.protocol, menuEntry, catId,
                    this.self, 11, this.topBackground,
                    this.bottomBackground, this.sideImage);
        }
        MobilBoom.getInstance().show(this.playlistBrowseScreen);
    }

    /**
     * Rebuilt when missing or not yet loaded; any exception from building or showing it is logged
     * and swallowed.
     */
    public final void showNewReleases() {
        this.suppressNavigation = false;
        try {
            if (this.newReleasesScreen == null || !this.newReleasesScreen.loaded) {
                this.newReleasesScreen = new CollectionScreen(this.protocol,
                        this.self, this.topBackground, this.bottomBackground, this.sideImage);
            }
            MobilBoom.getInstance().show(this.newReleasesScreen);
        } catch (Exception ex) {
            DebugLog.log("Some error occured during opening new releases catalog " + ex.toString());
            
        }
    }

    /**
     * Reuses the featured screen only once it reports loaded; otherwise a new one is built and
     * shown.
     */
    public final void showFeatured() {
        this.suppressNavigation = false;
        if (this.featuredScreen == null || !this.featuredScreen.loaded) {
            this.featuredScreen = new FeaturedListScreen(this.protocol,
                    this.self, this.topBackground, this.bottomBackground, this.sideImage);
        }
        MobilBoom.getInstance().show(this.featuredScreen);
    }

    /**
     * Unless suppressed, rebuilds when the cached screen is missing, not loaded, or built for
     * another page or category id. Example: a cached page 2 of category 5 and a call for page 3 of
     * category 5 build a new screen.
     */
    public final void showSongList(Category category, long _page,
            int parentState) {
        if (!this.suppressNavigation) {
            if (this.songListScreen == null || !this.songListScreen.loaded
                    || this.songListScreen.page != _page
                    || this.songListScreen.catalogId != category.getId()) {
                this.songListScreen = new SectionArtistsScreen(this.protocol,
                        this.self, category, _page, parentState, this.topBackground, this.bottomBackground,
                        this.sideImage);
            }
        }
        this.suppressNavigation = false;
        MobilBoom.getInstance().show(this.songListScreen);
    }

    /**
     * Same rule as showSongList but cached separately, so two song lists are held at once;
     * handleCommand code 9 reshows this one.
     */
    public final void showAltSongList(Category category, long _page,
            int parentState) {
        if (!this.suppressNavigation) {
            if (this.altSongListScreen == null || !this.altSongListScreen.loaded
                    || this.altSongListScreen.page != _page
                    || this.altSongListScreen.catalogId != category.getId()) {
                this.altSongListScreen = new SectionArtistsScreen(this.protocol,
                        this.self, category, _page, parentState, this.topBackground, this.bottomBackground,
                        this.sideImage);
            }
        }
        this.suppressNavigation = false;
        MobilBoom.getInstance().show(this.altSongListScreen);
    }

    /**
     * Keyed on id, page and parentState with no loaded check, so an unloaded cached screen with
     * matching keys is reshown as it is.
     */
    public final void showArtistScreen(Artist menuEntry, long id, long _page, int parentState) {
        DebugLog.log("Showing showArtistScreen : " + id + "    " + _page);
        if (!this.suppressNavigation) {
            if (this.artistScreen == null || this.artistScreen.critId != id
                    || this.artistScreen.page != _page
                    || this.artistScreen.returnState != parentState) {
                this.artistScreen = new RootArtistsScreen(this.protocol, this.self,
                        menuEntry, id, _page, parentState, this.topBackground,
                        this.bottomBackground, this.sideImage);
            }
        }
        this.suppressNavigation = false;
        MobilBoom.getInstance().show(this.artistScreen);
    }

    /**
     * Ignores suppression: rebuilds when the screen is missing, for another trackIndex, or not
     * loaded, then shows it only if it reports loaded; otherwise the current screen stays in
     * place.
     */
    public final void showPromo(long _promoId, int parentState) {
        this.suppressNavigation = false;
        if (this.promoScreen == null
                || this.promoScreen.trackIndex != _promoId
                || !this.promoScreen.loaded) {
            this.promoScreen = new TrackDetailScreen(this.protocol, this.self, _promoId,
                    parentState, this.topBackground, this.bottomBackground,
                    this.sideImage);

        }
        if (this.promoScreen.loaded) {
            MobilBoom.getInstance().show(this.promoScreen);
        }
    }

    /**
     * Unless suppressed, rebuilds when there is no screen or the artist id differs from
     * lastBonusArtistId, then records the new id. Example: calls for artist 4 and then 4 again
     * reuse one screen; a call for 5 rebuilds it.
     */
    public final void showBonusByArtist(long artistId, int parentState) {
        DebugLog.log("Showing Bonus By Artist : " + artistId + "    " + this.bonusByArtistScreen);
        if (!this.suppressNavigation) {
            if (this.bonusByArtistScreen == null
                    || this.lastBonusArtistId != artistId) {
                this.bonusByArtistScreen = new TrackListScreen(this.protocol,
                        this.self, artistId, parentState,
                        this.topBackground, this.bottomBackground,
                        this.sideImage);
                this.lastBonusArtistId = artistId;
            }
        }
        DebugLog.log("" + this.bonusByArtistScreen);
        this.suppressNavigation = false;
        MobilBoom.getInstance().show(this.bonusByArtistScreen);
    }

    /**
     * Shortcut for showAlbumDetails without preview.
     */
    public final void showAlbumDetailsById(long albumId, int parentState) {
        showAlbumDetails(albumId, parentState, false);
    }

    /**
     * Fetches the album through the protocol directly before building the screen. A null result
     * shows the unavailable notice over the remembered screen and returns, keeping the old screen
     * and lastAlbumId.
     */
    public final void showAlbumDetails(long albumId, int parentState,
            boolean showPreview) {
        DebugLog.log("Showing AlbumDetails : " + albumId + "    " + this.albumDetailsScreen);
        if (!this.suppressNavigation) {
            if (this.albumDetailsScreen == null
                    || !this.albumDetailsScreen.loaded
                    || this.lastAlbumId != albumId) {

                AlbumDetails pr = this.protocol.getAlbumDetails(albumId);

                if (pr == null) {
                    DebugLog.log("Error occured during album details retriving");
                    EntryListForm.showUnavailable(self.getRememberedScreen());
                    return;

                }
                this.albumDetailsScreen = new TrackListScreen2(this.protocol,
                        this.self, pr, parentState, this.topBackground,
                        this.bottomBackground, this.sideImage, showPreview);
                this.lastAlbumId = albumId;
            }
        }
        DebugLog.log("" + this.albumDetailsScreen);
        this.suppressNavigation = false;
        // Shown only once the screen reports loaded; a screen that is still loading stays cached
        // but is not displayed.
        if (albumDetailsScreen.loaded) {
            MobilBoom.getInstance().show(this.albumDetailsScreen);
        }
    }

    /**
     * Unless suppressed, rebuilds when the screen is missing, not loaded, or built for a catalog
     * id other than category's. handleCommand code 4 reshows it with a null category that is never
     * read.
     */
    public final void showPromoDetails(NamedItem category, int parentState) {
        if (!this.suppressNavigation) {
            if (this.promoDetailsScreen == null
                    || !this.promoDetailsScreen.loaded
                    || this.promoDetailsScreen.catalogId != category
                            .getId()) {
                this.promoDetailsScreen = new AlbumsScreen(this.protocol,
                        this.self, category, parentState,
                        this.topBackground, this.bottomBackground,
                        this.sideImage);
            }
        }
        this.suppressNavigation = false;
        MobilBoom.getInstance().show(this.promoDetailsScreen);
    }

    /**
     * Unless suppressed, rebuilds when the screen is missing, not loaded, or built for another
     * catalog id; handleCommand code 3 reshows it under suppression.
     */
    public final void showGenreScreen(long catId) {
        if (!this.suppressNavigation) {
            if (this.genreScreen == null || !this.genreScreen.loaded
                    || this.genreScreen.catalogId != catId) {
                this.genreScreen = new FeaturedAlbumsScreen(this.protocol, this.self,
                        catId, this.topBackground, this.bottomBackground, this.sideImage);
            }
        }
        this.suppressNavigation = false;
        MobilBoom.getInstance().show(this.genreScreen);
    }

    /**
     * The recent screen is rebuilt on each call until it reports loaded; this method does not
     * check suppression.
     */
    public final void showRecent() {
        this.suppressNavigation = false;
        if (this.recentScreen == null || !this.recentScreen.loaded) {
            this.recentScreen = new ItemListScreen(this.protocol, this.self,
                    this.topBackground, this.bottomBackground, this.sideImage);
        }
        MobilBoom.getInstance().show(this.recentScreen);
    }

    /**
     * Keeps the search screen while it has items; an empty one is replaced by a new TypeMenuForm
     * on each call.
     */
    public final void showSearch() {
        this.suppressNavigation = false;
        if (this.searchScreen == null || !this.searchScreen.hasItems) {
            this.searchScreen = new TypeMenuForm(this.protocol, this.self,
                    this.topBackground, this.bottomBackground, this.sideImage);
        }
        MobilBoom.getInstance().show(this.searchScreen);
    }

    /**
     * Marks navigation as suppressed, lets the current BaseScreen run hideNotify, then reopens the
     * screen for _type. Show methods that check the flag reuse their cached screen; the others
     * clear the flag and rebuild only when missing or not loaded. An unlisted code only hides the
     * screen and leaves the flag set for the next show call.
     */
    public final void handleCommand(int _type) {
        DebugLog.log(" " + _type);
        this.suppressNavigation = true;
        Displayable currentScreen = getDisplay().getCurrent();
        if (currentScreen instanceof BaseScreen) {
            ((BaseScreen) currentScreen).hideNotify();
        }

        // reopen the screen identified by the given code
        switch (_type) {
        case 1:
            this.showNewReleases();
            break;
        case 2:
            this.showFeatured();
            break;
        case 3:
            this.showGenreScreen(0);
            break;
        case 4:
            this.showPromoDetails(null, -1);
            break;
        case 5:
            // Code 5 goes through showAlbumDetailsById with album 0 and no preview; the
            // suppression flag skips the fetch and reshows the cached details.
            this.showAlbumDetailsById(0, -1);
            break;
        case 6:
            this.showNewAlbumList(null, null);
            break;
        case 7:
            this.showAlbumList(null, null);
            break;
        case 8:
            this.showSongList(null, 0, -1);
            break;
        case 9:
            this.showAltSongList(null, 0, -1);
            break;
        case 10:
            this.showArtistBrowse(null, null);
            break;
        case 11:
            this.showPlaylistBrowse(null, null);
            break;
        case 12:
            this.showGenreBrowse(null, null);
            break;
        case 16:
            this.showArtistScreen(null, -1, -1, -1);
            break;
        case 17:
            this.showChartList(null, null);
            break;
        case 18:
            this.showSearch();
            break;
        case 19:
            this.showRecent();
            break;
        // Code 20 passes artist 0 and parentState 0; under suppression these are ignored and the
        // cached bonus screen is reshown.
        case 20:
            this.showBonusByArtist(0, 0);
            break;
        }
    }
}
