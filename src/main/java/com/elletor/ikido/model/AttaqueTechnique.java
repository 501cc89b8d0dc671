package com.elletor.ikido.model;

import android.content.Context;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.elletor.ikido.utils.Webservices;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

public class AttaqueTechnique implements Serializable {

	private static final long serialVersionUID = 3417929102255880111L;

	private int idAttaqueTechnique;

	private String nom;

	private String mediaAttaque;
	private String sonAttaque;
	private String sonTechnique;
	private String mediaAttaqueTechnique;
	private String videoAttaqueTechnique;

	private int reference;

	public AttaqueTechnique(JSONObject attaqueTechniqueObject) {
		// With a null object, every field keeps its default: the ints are 0 and the strings are
		// null.
		if (attaqueTechniqueObject != null) {
			// optInt gives 0 for a missing key. optString gives "" for a missing key and the text
			// "null" for a JSON null, which is what hasVideo checks for.
			idAttaqueTechnique = attaqueTechniqueObject.optInt("id_attatech");
			
			nom = attaqueTechniqueObject.optString("nom_attatech");
			
			mediaAttaque = attaqueTechniqueObject.optString("media_attaque");
			sonAttaque = attaqueTechniqueObject.optString("son_attaque");

			sonTechnique = attaqueTechniqueObject.optString("son_technique");
			
			mediaAttaqueTechnique = attaqueTechniqueObject.optString("media_attatech");
			videoAttaqueTechnique = attaqueTechniqueObject.optString("video_attatech");

			reference = attaqueTechniqueObject.optInt("reference");
		}
	}

	public int getIdAttaqueTechnique() {
		return idAttaqueTechnique;
	}

	public void setIdAttaqueTechnique(int idAttaqueTechnique) {
		this.idAttaqueTechnique = idAttaqueTechnique;
	}

	/**
	 * The name must have the form "attack - technique"; for example, "Shomen uchi - Ikkyo" gives
	 * "Shomen uchi" here and "Ikkyo" from getNomTechnique, which needs the separator to be
	 * present.
	 */
	public String getNomAttaque() {
		return nom.split(" - ")[0];
	}

	public String getNomTechnique() {
		return nom.split(" - ")[1];
	}
	
	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getMediaAttaque(Context context) {
		// The cache directory comes from Universal Image Loader's StorageUtils, and the stored
		// file name is appended to it directly.
		File file = new File(StorageUtils.getCacheDirectory(context).getAbsolutePath()  + "/" + mediaAttaque);

		return file.exists() ? "file://" + file.getAbsolutePath() : Webservices.MEDIA_URL + mediaAttaque;
	}

	public void setMediaAttaque(String mediaAttaque) {
		this.mediaAttaque = mediaAttaque;
	}

	public String getSonAttaque(Context context) {
		File file = new File(StorageUtils.getCacheDirectory(context).getAbsolutePath()  + "/" + sonAttaque);

		return file.exists() ? file.getAbsolutePath() : Webservices.SON_URL + sonAttaque;
	}

	public void setSonAttaque(String sonAttaque) {
		this.sonAttaque = sonAttaque;
	}

	public String getSonTechnique(Context context) {
		File file = new File(StorageUtils.getCacheDirectory(context).getAbsolutePath()  + "/" + sonTechnique);

		return file.exists() ? file.getAbsolutePath() : Webservices.SON_URL + sonTechnique;
	}

	public void setSonTechnique(String sonTechnique) {
		this.sonTechnique = sonTechnique;
	}

	public String getMediaAttaqueTechnique(Context context) {
		File file = new File(StorageUtils.getCacheDirectory(context).getAbsolutePath()  + "/" + mediaAttaqueTechnique);

		return file.exists() ? "file://" + file.getAbsolutePath() : Webservices.MEDIA_URL + mediaAttaqueTechnique;
	}

	public void setMediaAttaqueTechnique(String mediaAttaqueTechnique) {
		this.mediaAttaqueTechnique = mediaAttaqueTechnique;
	}

	public String getVideoAttaqueTechnique(Context context) {
		File file = new File(StorageUtils.getCacheDirectory(context).getAbsolutePath()  + "/" + videoAttaqueTechnique);

		return file.exists() ? "file://" + file.getAbsolutePath() : Webservices.MEDIA_URL + videoAttaqueTechnique;
	}

	public void setVideoAttaqueTechnique(String videoAttaqueTechnique) {
		this.videoAttaqueTechnique = videoAttaqueTechnique;
	}

	public int getReference() {
		return reference;
	}

	public void setReference(int reference) {
		this.reference = reference;
	}

	/**
	 * The check against the text "null" catches a JSON null, which optString returns as that
	 * string.
	 */
	public boolean hasVideo() {
		return videoAttaqueTechnique != null && !videoAttaqueTechnique.equals("null");
	}
}
