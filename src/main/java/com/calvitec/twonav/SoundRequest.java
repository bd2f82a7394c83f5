package com.calvitec.twonav;

/**
 * Carries one queued sound's path and clamped volume; path stays mutable because the player
 * rewrites it.
 */
final class SoundRequest
{
	final AudioPlayer owner;
 	public String path; 	
 	public int volume;
 	
	public SoundRequest(AudioPlayer owner, String path, int volume) 
	{
		super();
		this.owner = owner;
		this.path = path;
		this.volume = volume;
 	}
 }
