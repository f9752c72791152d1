/*
 * Lazily builds one Library, Assistant, Packs, Downloader and Updater per process and hands the
 * same instance to every caller. Each getter is synchronized on the class, so concurrent first
 * calls from receivers, the bridge thread or the activity still build just one. Every other getter
 * calls library(ctx) first, so the Library exists before anything that depends on it.
 */
package online.daldatix.app;

import android.content.Context;

/** Application-scoped singletons shared by the activity, the JS bridge and the boot/alarm receivers. */
final class App {
    private static Library library;
    private static Assistant assistant;
    private static Packs packs;
    private static Downloader downloader;
    private static Updater updater;

    static synchronized Library library(Context ctx) {
        if (library == null) library = new Library(ctx);
        return library;
    }

    static synchronized Assistant assistant(Context ctx) {
        if (assistant == null) assistant = new Assistant(ctx, library(ctx));
        return assistant;
    }

    static synchronized Packs packs(Context ctx) {
        // Packs gets the application context's files directory, so the directory it uses does not
        // depend on which activity or receiver asked first.
        if (packs == null) packs = new Packs(library(ctx), ctx.getApplicationContext().getFilesDir());
        return packs;
    }

    static synchronized Downloader downloader(Context ctx) {
        if (downloader == null) downloader = new Downloader(library(ctx));
        return downloader;
    }

    static synchronized Updater updater(Context ctx) {
        if (updater == null) updater = new Updater(ctx, library(ctx));
        return updater;
    }

    private App() {}
}
