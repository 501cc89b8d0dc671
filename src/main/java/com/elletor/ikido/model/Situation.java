/*
 * Builds one situation from a JSON object: an id, a name, a media file name, a sound file name and
 * a list of AttaqueTechnique entries. getMedia and getSon turn the stored file names into a
 * location to load, either a copy in the image loader's cache directory or an address on the
 * server.
 */
package com.elletor.ikido.model;

import android.content.Context;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.elletor.ikido.utils.Webservices;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Situation implements Serializable{

	private static final long serialVersionUID = -5912115489212639823L;

	private int idSituation;
	
	private String nom;
	
	private String media;
	
	private String son;
	
	private ArrayList<AttaqueTechnique> attaqueTechniques;
	
	/**
	 * A null object leaves every field at its default, with an empty list. Missing keys give 0 for
	 * the id and an empty string for the texts, since optInt and optString fall back to those.
	 */
	public Situation(JSONObject obj){
		attaqueTechniques = new ArrayList<AttaqueTechnique>();
		if(obj != null){
		    idSituation = obj.optInt("id_situation");
		    nom = obj.optString("nom_situation");
		    media = obj.optString("media_situation");
		    son = obj.optString("son_situation");

		    try {
				// getJSONArray throws when the key is absent or not an array. The catch then
				// leaves the list empty, so a situation without techniques is still built.
				JSONArray tab_attaTech = obj.getJSONArray("tab_attatech");

				if(tab_attaTech != null){
					for(int j = 0 ; j < tab_attaTech.length(); j++){
						// optJSONObject gives null for an entry that is not an object, and that
						// null is passed on to the AttaqueTechnique constructor.
						JSONObject attaTech = tab_attaTech.optJSONObject(j);
		
						AttaqueTechnique attaque = new AttaqueTechnique(attaTech);					
		
						attaqueTechniques.add(attaque);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	public int getIdSituation() {
		return idSituation;
	}

	public void setIdSituation(int idSituation) {
		this.idSituation = idSituation;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getMedia(Context context) {
		File file = new File(StorageUtils.getCacheDirectory(context).getAbsolutePath()+"/" +  media);
		return file.exists() ? "file://"+file.getAbsolutePath() : Webservices.MEDIA_URL+media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public String getSon(Context context) {
		File file = new File(StorageUtils.getCacheDirectory(context).getAbsolutePath()+"/" +  son);
		return file.exists() ? file.getAbsolutePath() : Webservices.SON_URL+son;
	}

	public void setSon(String son) {
		this.son = son;
	}

	public ArrayList<AttaqueTechnique> getAttaqueTechniques() {
		return attaqueTechniques;
	}
	
	public boolean add(AttaqueTechnique e){
		return attaqueTechniques.add(e);
	}
}
