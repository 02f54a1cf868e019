package de.mirorix.alpregio.Churfranken;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
