/*
 * Creates the app's shared services once, in onCreate, and hands them to the rest of the app
 * through getters on the Application object. The constructor builds only a coroutine scope on the
 * IO dispatcher, an unlocked mutex and a ReaderStateCache. onCreate first installs a crash
 * handler, then builds the other services in dependency order, each receiving the ones made before
 * it. A single DatabaseHelper feeds AppConfig, BookRepository and AudioBookRepository, and one
 * CatalogCache feeds BookCatalog and InstallerStateStore. Every getter throws if it is read before
 * onCreate has assigned its field, and the alias methods forward to those getters.
 */
package com.caldeno.app;

import app.library.BookRepository;

import android.app.Application;
import android.content.SharedPreferences;
import kotlin.coroutines.CoroutineContext;

import app.catalog.BookCatalog;
import app.catalog.CatalogCache;
import app.catalog.DatabaseHelper;
import app.catalog.InstallerStateStore;

import crash.CrashHandler;
import crash.CrashReporter;
import app.di.ReaderStateCache;
import app.library.BookFileStore;
import kotlin.jvm.internal.Intrinsics;

import app.audiobook.background.AudioBookRepository;
import app.audiobook.background.AudioJobCleanup;

import app.di.ApplicationProvider;

import downloads.DownloadTracker;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

import java.io.File;

import app.di.AppConfig;

import app.update2.UpdateManager;

public final class CaldenoApplication extends Application {
    /**
     * Created in the constructor and never reassigned, so unlike the services below it can be read
     * before onCreate.
     */
    public final ReaderStateCache cache;
    /**
     * Shared by AudioJobCleanup and DownloadTracker. Because the context carries a supervisor job,
     * one failing child coroutine doesn't cancel its siblings or the scope.
     */
    public final CoroutineScope coroutineScope;
    /**
     * Created unlocked (the false argument); getMutex and getStateLock both return this one
     * instance.
     */
    public final Mutex lock;
    /**
     * Assigned in onCreate and then read back with explicit null checks wherever a service needs
     * it.
     */
    public DatabaseHelper databaseHelper;
    public AppConfig settingsRepository;

    public BookRepository bookRepository;

    public AudioBookRepository audioBookRepository;


    public AudioJobCleanup audioJobCleanup;

    public CatalogCache catalogCache;
    public BookCatalog qBooksService;
    public UpdateManager appUpdateManager;
    public DownloadTracker bookDownloads;
    public InstallerStateStore catalogFavorites;

    public CaldenoApplication() {
        // Application-wide scope; a job is added when the context has none.
        CoroutineContext context = SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO());
        CoroutineScope contextScope = CoroutineScopeKt.CoroutineScope(context);
        this.coroutineScope = contextScope;
        this.lock = MutexKt.Mutex(false);
        this.cache = new ReaderStateCache();
    }

    /**
     * Returns the field once onCreate has set it. Before that,
     * throwUninitializedPropertyAccessException throws with the field's name, so the throw null
     * after it is never reached. The getters below follow the same pattern.
     */
    public final UpdateManager getAppUpdateManager() {
        UpdateManager appUpdateManager = this.appUpdateManager;
        if (appUpdateManager != null) {
            return appUpdateManager;
        }
        Intrinsics.throwUninitializedPropertyAccessException("appUpdateManager");
        throw null;
    }

    public final AudioBookRepository getAudioBookRepository() {
        AudioBookRepository audioBookRepository = this.audioBookRepository;
        if (audioBookRepository != null) {
            return audioBookRepository;
        }
        Intrinsics.throwUninitializedPropertyAccessException("audioBookRepository");
        throw null;
    }

    public final AudioJobCleanup getAudioJobCleanup() {
        AudioJobCleanup audioJobCleanup = this.audioJobCleanup;
        if (audioJobCleanup != null) {
            return audioJobCleanup;
        }
        Intrinsics.throwUninitializedPropertyAccessException("audioJobCleanup");
        throw null;
    }

    public final DownloadTracker getBookDownloads() {
        DownloadTracker bookDownloads = this.bookDownloads;
        if (bookDownloads != null) {
            return bookDownloads;
        }
        Intrinsics.throwUninitializedPropertyAccessException("bookDownloads");
        throw null;
    }

    public final BookRepository getBookRepository() {
        BookRepository bookRepository = this.bookRepository;
        if (bookRepository != null) {
            return bookRepository;
        }
        Intrinsics.throwUninitializedPropertyAccessException("bookRepository");
        throw null;
    }

    public final InstallerStateStore getCatalogFavorites() {
        InstallerStateStore installerStateStore = this.catalogFavorites;
        if (installerStateStore != null) {
            return installerStateStore;
        }
        Intrinsics.throwUninitializedPropertyAccessException("catalogFavorites");
        throw null;
    }

    public final BookCatalog getQBooksService() {
        BookCatalog bookCatalog = this.qBooksService;
        if (bookCatalog != null) {
            return bookCatalog;
        }
        Intrinsics.throwUninitializedPropertyAccessException("qBooksService");
        throw null;
    }

    public final AppConfig getSettingsRepository() {
        AppConfig appConfig = this.settingsRepository;
        if (appConfig != null) {
            return appConfig;
        }
        Intrinsics.throwUninitializedPropertyAccessException("settingsRepository");
        throw null;
    }

    // The same services under the names their callers use.
    public final BookRepository database() {
        return getBookRepository();
    }

    public final BookRepository repository() {
        return getBookRepository();
    }

    public final BookRepository getRepository() {
        return getBookRepository();
    }

    public final BookRepository services() {
        return getBookRepository();
    }

    /**
     * Returns the application itself, so a caller holding it can reach every getter above.
     */
    public final CaldenoApplication getRepositories() {
        return this;
    }

    /**
     * This method and getStateLock return the same lock, so code that takes either one is
     * serialized against code that takes the other.
     */
    public final Mutex getMutex() {
        return this.lock;
    }

    public final Mutex getStateLock() {
        return this.lock;
    }

    public final BookCatalog catalog() {
        return getQBooksService();
    }

    public final BookCatalog getBookCatalog() {
        return getQBooksService();
    }

    public final InstallerStateStore favorites() {
        return getCatalogFavorites();
    }

    public final UpdateManager getUpdateManager() {
        return getAppUpdateManager();
    }

    public final UpdateManager getUpdateInstaller() {
        return getAppUpdateManager();
    }

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        // Built before any service, so if the branch below installs the handler, an exception
        // thrown while the services are being built already reaches it.
        CrashReporter crashReporter = new CrashReporter(this);
        // Install the crash handler once, chaining to the previous default handler.
        if (crashReporter.crashHandler == null) {
            Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            CrashHandler crashHandler = new CrashHandler(crashReporter, defaultUncaughtExceptionHandler);
            crashReporter.crashHandler = crashHandler;
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        // One helper for "caldeno.db3" at schema version 9, with no cursor factory, shared by
        // AppConfig, BookRepository and AudioBookRepository.
        DatabaseHelper databaseHelper = new DatabaseHelper(this, "caldeno.db3", null, 9);
        this.databaseHelper = databaseHelper;
        AppConfig appConfig = new AppConfig();
        // AppConfig's fields are filled in directly after construction; both must be set before it
        // is handed to BookRepository and BookCatalog below.
        appConfig.databaseHelper = databaseHelper;
        // MODE_PRIVATE, so only this app can read the file.
        SharedPreferences sharedPreferences = getSharedPreferences("caldeno_passwords", MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        appConfig.preferences = sharedPreferences;
        this.settingsRepository = appConfig;
        BookFileStore bookFileStore = new BookFileStore(this);
        // Read back from the field with a null check even though it was just assigned; the same
        // pattern repeats for the audio repository and the catalog cache.
        DatabaseHelper helperForBooks = this.databaseHelper;
        if (helperForBooks == null) {
            Intrinsics.throwUninitializedPropertyAccessException("databaseHelper");
            throw null;
        }
        // Needs the settings built above, so AppConfig has to exist first.
        this.bookRepository = new BookRepository(helperForBooks, bookFileStore, getSettingsRepository());
        Application application = this;
        ApplicationProvider applicationProvider = new ApplicationProvider(
                this,
                0
        );
        // Runs its work on the application-wide scope, so it isn't tied to any screen.
        this.audioJobCleanup = new AudioJobCleanup(application, this.coroutineScope, applicationProvider);
        DatabaseHelper helperForAudio = this.databaseHelper;
        if (helperForAudio == null) {
            Intrinsics.throwUninitializedPropertyAccessException("databaseHelper");
            throw null;
        }
        this.audioBookRepository = new AudioBookRepository(application, helperForAudio, getAudioJobCleanup());
        // run() is called only after both services exist, since the second one holds this object.
        getAudioJobCleanup().run();
        // The same instance is given to both BookCatalog and InstallerStateStore.
        this.catalogCache = new CatalogCache(this);
        AppConfig settingsRepository = getSettingsRepository();
        CatalogCache catalogCache = this.catalogCache;
        if (catalogCache == null) {
            Intrinsics.throwUninitializedPropertyAccessException("catalogCache");
            throw null;
        }
        this.qBooksService = new BookCatalog(settingsRepository, catalogCache);
        BookCatalog qBooksService = getQBooksService();
        BookRepository bookRepository = getBookRepository();
        // The app's cache directory goes to DownloadTracker together with the catalog and
        // repository built above, so the tracker must be created after both.
        File cacheDir = getCacheDir();
        Intrinsics.checkNotNullExpressionValue(cacheDir, "getCacheDir(...)");
        this.bookDownloads = new DownloadTracker(this.coroutineScope, qBooksService, bookRepository, cacheDir);
        CatalogCache cacheForFavorites = this.catalogCache;
        if (cacheForFavorites == null) {
            Intrinsics.throwUninitializedPropertyAccessException("catalogCache");
            throw null;
        }
        this.catalogFavorites = new InstallerStateStore(this, cacheForFavorites);
        // Built last and given only the application.
        this.appUpdateManager = new UpdateManager(this);
    }
}
