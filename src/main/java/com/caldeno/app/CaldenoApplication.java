package com.caldeno.app;

import app.library.BookRepository;

import android.app.Application;
import android.content.SharedPreferences;
import android.support.v4.media.session.b_2;

import catalog.BookCatalog;
import app.catalog.CatalogCache;
import app.catalog.DatabaseHelper;
import app.catalog.InstallerStateStore;

import crash.CrashHandler;

import data.BookmarkBinding;

import app.di.ApplicationProvider;

import downloads.BookDownloads;

import f7.a0_2;
import f7.g1_2;
import f7.q_2;
import f7.s0_2;

import j7.d_2;

import java.io.File;

import settings.AppConfig;

import app.update.TimedContentIndex;

/**
 * Builds the app-wide services once, in onCreate. Only cache, coroutineScope and lock are set in
 * the constructor. Every other field stays null until onCreate assigns it, and its getter fails
 * rather than return null.
 */
public final class CaldenoApplication extends Application {
    public final BookRepository cache;
    public final d_2 coroutineScope;
    public final m7.d_2 lock;
    public DatabaseHelper databaseHelper;
    public AppConfig settingsRepository;

    public BookRepository bookRepository;

    public BookmarkBinding audioBookRepository;


    public BookmarkBinding audioJobCleanup;

    public CatalogCache catalogCache;
    public BookCatalog qBooksService;
    public TimedContentIndex appUpdateManager;
    public BookDownloads bookDownloads;
    public InstallerStateStore catalogFavorites;

    public CaldenoApplication() {
        // Application-wide scope; a job is added when the context has none.
        m6.i_2 context = b_2.Y(new g1_2(), a0_2.b);
        d_2 contextScope = new d_2(context.m(q_2.j) == null ? context.n(new s0_2()) : context);
        this.coroutineScope = contextScope;
        this.lock = new m7.d_2();
        this.cache = new BookRepository(15);
    }

    /**
     * Like every getter below, this throws if called before onCreate has assigned the field.
     */
    public final TimedContentIndex getAppUpdateManager() {
        TimedContentIndex timedContentIndex = this.appUpdateManager;
        if (timedContentIndex != null) {
            return timedContentIndex;
        }
        w6.g_2.g("appUpdateManager");
        throw null;
    }

    public final BookmarkBinding getAudioBookRepository() {
        BookmarkBinding bookmarkBinding = this.audioBookRepository;
        if (bookmarkBinding != null) {
            return bookmarkBinding;
        }
        w6.g_2.g("audioBookRepository");
        throw null;
    }

    public final BookmarkBinding getAudioJobCleanup() {
        BookmarkBinding bookmarkBinding = this.audioJobCleanup;
        if (bookmarkBinding != null) {
            return bookmarkBinding;
        }
        w6.g_2.g("audioJobCleanup");
        throw null;
    }

    public final BookDownloads getBookDownloads() {
        BookDownloads bookDownloads = this.bookDownloads;
        if (bookDownloads != null) {
            return bookDownloads;
        }
        w6.g_2.g("bookDownloads");
        throw null;
    }

    public final BookRepository getBookRepository() {
        BookRepository bookRepository = this.bookRepository;
        if (bookRepository != null) {
            return bookRepository;
        }
        w6.g_2.g("bookRepository");
        throw null;
    }

    public final InstallerStateStore getCatalogFavorites() {
        InstallerStateStore installerStateStore = this.catalogFavorites;
        if (installerStateStore != null) {
            return installerStateStore;
        }
        w6.g_2.g("catalogFavorites");
        throw null;
    }

    public final BookCatalog getQBooksService() {
        BookCatalog bookCatalog = this.qBooksService;
        if (bookCatalog != null) {
            return bookCatalog;
        }
        w6.g_2.g("qBooksService");
        throw null;
    }

    public final AppConfig getSettingsRepository() {
        AppConfig appConfig = this.settingsRepository;
        if (appConfig != null) {
            return appConfig;
        }
        w6.g_2.g("settingsRepository");
        throw null;
    }

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        // The crash handler is set up before anything else, so a failure later in onCreate reaches
        // it.
        BookRepository crashReporter = new BookRepository(this);
        // Install the crash handler once, chaining to the previous default handler.
        if ((CrashHandler) crashReporter.crashHandler == null) {
            Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            CrashHandler crashHandler = new CrashHandler(crashReporter, defaultUncaughtExceptionHandler);
            crashReporter.crashHandler = crashHandler;
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        // The file name and version 9 are passed to the helper together. Changing either changes
        // which database existing installs open.
        DatabaseHelper databaseHelper = new DatabaseHelper(this, "caldeno.db3", null, 9);
        this.databaseHelper = databaseHelper;
        AppConfig appConfig = new AppConfig();
        appConfig.databaseHelper = databaseHelper;
        // Mode 0 is MODE_PRIVATE, so only this app can read the file.
        SharedPreferences sharedPreferences = getSharedPreferences("caldeno_passwords", 0);
        w6.g_2.d(sharedPreferences, "getSharedPreferences(...)");
        appConfig.preferences = sharedPreferences;
        // This must be assigned here, because getSettingsRepository below throws otherwise.
        this.settingsRepository = appConfig;
        BookmarkBinding bookmarkBinding = new BookmarkBinding(this);
        DatabaseHelper databaseHelper2 = this.databaseHelper;
        if (databaseHelper2 == null) {
            w6.g_2.g("databaseHelper");
            throw null;
        }
        this.bookRepository = new BookRepository(databaseHelper2, bookmarkBinding, getSettingsRepository());
        Application application = this;
        ApplicationProvider applicationProvider = new ApplicationProvider(
                this,
                0
        );
        // This is set before audioBookRepository, which reads it through the getter, and before
        // run() below.
        this.audioJobCleanup = new BookmarkBinding(application, this.coroutineScope, applicationProvider);
        DatabaseHelper databaseHelper3 = this.databaseHelper;
        if (databaseHelper3 == null) {
            w6.g_2.g("databaseHelper");
            throw null;
        }
        this.audioBookRepository = new BookmarkBinding(application, databaseHelper3, getAudioJobCleanup());
        // run() is called only after both bindings exist, since the second one holds this object.
        getAudioJobCleanup().run();
        this.catalogCache = new CatalogCache(this);
        Object companion = BookCatalog.redirectCodes;
        AppConfig settingsRepository = getSettingsRepository();
        CatalogCache catalogCache = this.catalogCache;
        if (catalogCache == null) {
            w6.g_2.g("catalogCache");
            throw null;
        }
        // Construction follows the dependencies: catalogCache comes before qBooksService, and
        // qBooksService and bookRepository both come before bookDownloads.
        this.qBooksService = new BookCatalog(settingsRepository, catalogCache);
        BookCatalog qBooksService = getQBooksService();
        BookRepository bookRepository = getBookRepository();
        File cacheDir = getCacheDir();
        w6.g_2.d(cacheDir, "getCacheDir(...)");
        // Downloads share the application-wide scope and write under the app cache directory.
        this.bookDownloads = new BookDownloads(this.coroutineScope, qBooksService, bookRepository, cacheDir);
        CatalogCache catalogCache2 = this.catalogCache;
        if (catalogCache2 == null) {
            w6.g_2.g("catalogCache");
            throw null;
        }
        this.catalogFavorites = new InstallerStateStore(this, catalogCache2);
        this.appUpdateManager = new TimedContentIndex(this);
    }
}
