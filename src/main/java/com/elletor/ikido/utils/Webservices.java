/*
 * Holds the server's endpoint and media addresses, each built by appending a path to SERVER_URL,
 * so changing that one constant moves every address.
 */
package com.elletor.ikido.utils;

public class Webservices {

    public static final String SERVER_URL = "https://www.server.example";

    public static final String CONNEXION_URL = SERVER_URL+"/ikido/android/connexion.php";
    
    public static final String STATS_URL = SERVER_URL+"/ikido/android/get_statistiques.php";

    public static final String RESULT_URL = SERVER_URL+"/ikido/android/get_resultat.php";

    public static final String PROGRESSION_URL = SERVER_URL+"/ikido/android/get_progression.php";

    public static final String PROGRAMME_URL = SERVER_URL+"/ikido/android/get_programme.php";

    public static final String EXAMINER_URL = SERVER_URL+"/ikido/android/get_examiner.php";

    public static final String SESSION_URL = SERVER_URL+"/ikido/android/get_session.php";

    public static final String CREATE_SESSION_URL = SERVER_URL+"/ikido/android/creationSessionProgramme.php";

    public static final String ADD_MARK_SESSION_URL = SERVER_URL+"/ikido/android/ajoutenoteSession.php";

    public static final String ADD_MARK_PROGRAMME_URL = SERVER_URL+"/ikido/android/ajoutnoteProgramme.php";
    
	/**
	 * DownloadManager appends each name from the media list to this base.
	 */
	public static final String MEDIA_FOLDER = SERVER_URL+"/ikido/";
	
	/**
	 * Situation falls back to these two bases when a media or sound file is not in the cache.
	 */
	public static final String MEDIA_URL = SERVER_URL+"/ikido/media_ikido/";
	public static final String SON_URL = SERVER_URL+"/ikido/son_ikido/";
	
	/**
	 * Answers with JSON whose "medias" array and "size" total DownloadManager reads.
	 */
	public static final String MEDIA_NAMES = SERVER_URL+"/ikido/getMediaNames.php";
   

}
