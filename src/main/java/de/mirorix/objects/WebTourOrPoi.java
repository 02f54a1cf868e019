package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Holds the fields of a tour or point of interest. transform() copies them into a TourOrPoi.
 */
public class WebTourOrPoi
{
	private Time time;
	private Region regions;
	private String geometry, title, id, frontendtype;
	private Category category;
	private PrimaryImage primaryImage;
	private StartingPoint startingPoint;
	private Elevation elevation;
	private Rating rating;
	private double length;
	private boolean linkSuggested;
	private Media media;
	
	/**
	 * Only frontendtype "tour" copies length, time, ascent, descent and difficulty. Any other type
	 * is treated as a point, whose coordinates come from geometry. A missing nested object leaves
	 * its values at 0 or unset.
	 */
	public TourOrPoi transform()
	{
		TourOrPoi tapp = new TourOrPoi();
		
		//set id, title
		tapp.setId(id);
		tapp.setTitle(title);
		
		//its a tour
		if(frontendtype.equals("tour"))
		{
			//set type to tour
			tapp.setType(frontendtype);
			
			//set coordinates
			if(startingPoint == null)
			{
				// A tour without a starting point is placed at 0,0 rather than left without
				// coordinates.
				tapp.setLatitude(0);
				tapp.setLongitude(0);
			}
			else
			{
				tapp.setLatitude(startingPoint.getLat());
				tapp.setLongitude(startingPoint.getLon());
			}
			
			//set length
			tapp.setLength(length);
						
			//set time min
			if(time == null)
				tapp.setTime(0);
			else
				tapp.setTime(time.getMin());
			
			//set ascent and descent
			if(elevation == null)
			{
				tapp.setAscent(0);
				tapp.setDescent(0);
			}
			else
			{
				tapp.setAscent(elevation.getAscent());
				tapp.setDescent(elevation.getDescent());
			}
			
			//set difficulty
			if(rating != null)
				tapp.setDifficulty(rating.getDifficulty());
		}
		//its a poi
		else
		{
			//set type to poi
			tapp.setType(frontendtype);
	
			// geometry is "lon,lat"
			if(geometry == null)
			{
				tapp.setLatitude(0);
				tapp.setLongitude(0);
			}
			else
			{
				// Everything before the first comma is longitude and everything after it is
				// latitude. For example, "9.5,47.2" stops at i = 3 and gives lon 9.5 and lat 47.2.
				int i = 0;
				while(geometry.charAt(i) != ',')
					i++;

				// Double.valueOf throws NumberFormatException on a non-numeric part, and transform
				// lets it reach the caller.
				double lon = Double.valueOf(geometry.substring(0, i));
				double lat = Double.valueOf(geometry.substring(i + 1, geometry.length()));

				// The order is swapped here because geometry holds lon first while TourOrPoi is
				// set lat first.
				tapp.setLatitude(lat);
				tapp.setLongitude(lon);
			}
		}
		
		//set categoryid and icon map url
		if(category != null)
		{
			tapp.setCategoryid(category.getId());
			tapp.setIconMapUrl(category.getIconMapUrl());
		}
		
		//set imageid
		if(primaryImage != null)
			tapp.setImageid(primaryImage.getId());
		
		//set regions
		if(regions != null)
		{
			// Regions without an id are dropped. A null list still sets an empty id list, but a
			// null regions object sets none at all.
			ArrayList<Region> list = regions.getRegion();
			ArrayList<String> regionIds = new ArrayList<String>();
			
			if(list != null)
			{
				for(Region r : list)
				{
					String id = r.getId();
					
					if(id != null)
						regionIds.add(r.getId());
				}
			}
			
			tapp.setRegions(regionIds);
		}
		
		if(media != null)
		{
			// set audio
			ArrayList<Media.MediaElement> audio = media.getAudio();
			
			if(audio != null && !audio.isEmpty())
			{
				// Only the first audio element is used.
				Media.MediaElement me = audio.get(0);
				
				if(me != null)
					tapp.setAudio(me.getUrl());
			}
			
			// set video
			ArrayList<Media.MediaElement> video = media.getVideo();
			
			if(video != null && !video.isEmpty())
			{
				// Only the first video element is used.
				Media.MediaElement me = media.getVideo().get(0);
				
				if(me != null)
					tapp.setVideo(me.getUrl());
			}
		}
		
		// This is copied for tours and points alike.
		tapp.setLinkSuggested(linkSuggested);

		return tapp;
	}

	/**
	 * @return the title
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * @return the frontendtype
	 */
	public String getFrontendtype()
	{
		return frontendtype;
	}

	/**
	 * @return the category
	 */
	public Category getCategory()
	{
		return category;
	}

	/**
	 * @return the primaryImage
	 */
	public PrimaryImage getPrimaryImage()
	{
		return primaryImage;
	}

	/**
	 * @return the geometry
	 */
	public String getGeometry()
	{
		return geometry;
	}

	/**
	 * @return the startingPoint
	 */
	public StartingPoint getStartingPoint()
	{
		return startingPoint;
	}

	/**
	 * @return the elevation
	 */
	public Elevation getElevation()
	{
		return elevation;
	}

	/**
	 * @return the time
	 */
	public Time getTime()
	{
		return time;
	}

	/**
	 * @return the rating
	 */
	public Rating getRating()
	{
		return rating;
	}

	/**
	 * @return the length
	 */
	public double getLength()
	{
		return length;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * @param frontendtype the frontendtype to set
	 */
	public void setFrontendtype(String frontendtype)
	{
		this.frontendtype = frontendtype;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(Category category)
	{
		this.category = category;
	}

	/**
	 * @param primaryImage the primaryImage to set
	 */
	public void setPrimaryImage(PrimaryImage primaryImage)
	{
		this.primaryImage = primaryImage;
	}

	/**
	 * @param geometry the geometry to set
	 */
	public void setGeometry(String geometry)
	{
		this.geometry = geometry;
	}

	/**
	 * @param startingPoint the startingPoint to set
	 */
	public void setStartingPoint(StartingPoint startingPoint)
	{
		this.startingPoint = startingPoint;
	}

	/**
	 * @param elevation the elevation to set
	 */
	public void setElevation(Elevation elevation)
	{
		this.elevation = elevation;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(Time time)
	{
		this.time = time;
	}

	/**
	 * @param rating the rating to set
	 */
	public void setRating(Rating rating)
	{
		this.rating = rating;
	}

	/**
	 * @param length the length to set
	 */
	public void setLength(double length)
	{
		this.length = length;
	}

	/**
	 * @return the linkSuggested
	 */
	public boolean isLinkSuggested()
	{
		return linkSuggested;
	}

	/**
	 * @return the regions
	 */
	public Region getRegions()
	{
		return regions;
	}

	/**
	 * @return the media
	 */
	public Media getMedia()
	{
		return media;
	}

	/**
	 * @param linkSuggested set the link suggestion
	 */
	public void setLinkSuggested(boolean linkSuggested)
	{
		this.linkSuggested = linkSuggested;
	}

	/**
	 * @param region the region to set
	 */
	public void setRegions(Region region)
	{
		this.regions = region;
	}

	/**
	 * @param media the media to set
	 */
	public void setMedia(Media media)
	{
		this.media = media;
	}
}
