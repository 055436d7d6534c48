/*
 * Constants shared across the app: log tags, a debug switch, the minimum password length, a string
 * separator, a fixed marker string, and contact and web page addresses in German and English
 * variants.
 */
package com.renmeza.seallibrary;

public class Const
{	
	/* Tag used for normal library logging */
	public static final String TAG = "[Seal]";
	/**
	 * Log tag for the service side, kept separate from TAG, which the general library logging
	 * uses.
	 */
	public static final String STAG = "[Seal Service]";
	
	/* Set debugging */
	public static final boolean DEBUG = false;

	/* Minimum number of password chars */
	public static final int MIN_NUM_PASSWORD_CHARS = 3;
	
	/* String separator */ 
	public static final String STRING_SEPARATOR = ":";
	
	/* Seal magic number */
	public static final String SEAL_MAGIC_NUMBER = "42";
	
	/* Report email headers */
    public static final String EMAIL_SUBJECT_ERROR_REPORT = "Seal error report";
    public static final String CONTACT_EMAIL_ADDRESS = "contact@appvendor.example";
    
    /* URL information */
    public static final String BUY_URL_DE = "http://www.appvendor-de.example/de/buy.html";
    /**
     * Each web page exists as a German (_DE) and an English (_EN) constant, so callers choose one
     * by language.
     */
    public static final String BUY_URL_EN = "http://www.appvendor.example/en/buy.html";
    
    public static final String CHANGELOG_URL_DE = "http://www.appvendor-de.example/de/changelog.html";
    public static final String CHANGELOG_URL_EN = "http://www.appvendor.example/en/changelog.html";
    
    public static final String HELP_URL_DE = "http://www.appvendor-de.example/de/support.html";
    public static final String HELP_URL_EN = "http://www.appvendor.example/en/support.html";
    /**
     * Begins with '#', the URL fragment marker, so appending it to a help link names a fragment
     * within that page rather than a new path.
     */
    public static final String HELP_LOCALE_APPENDIX = "#locale";
}
