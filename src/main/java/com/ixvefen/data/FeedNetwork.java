/*
 * Maps one row of the feed_network table through ORMLite, keyed by networkId, with a name, a
 * description, a long time stamp and two flags. The string constants are the column names, so
 * queries can name columns without repeating the literals. The int constants are fixed values for
 * networkId. Every persisted field is declared with useGetSet, so ORMLite reads and writes each
 * column through the matching getter and setter rather than through the field itself.
 */
package com.ixvefen.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable (tableName = "feed_network")
public class FeedNetwork extends CacheObject implements Serializable
{
    public static final int SONGKICK_ID = 1;
    public static final int FACEBOOK_ID = 2;
    public static final int FOURSQUARE_ID = 3;
    public static final int GROUPON_ID = 4;  
    public static final int ESSENSE_ID = 5;

	public static final String NETWORK_ID = "networkId";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String TIMESTAMP = "time_stamp";
	public static final String SUBSCRIBED = "subscribed";
	public final static String IS_ACTIVE = "is_active";
    
	// Primary key of the table, so each networkId identifies exactly one row.
	@DatabaseField(columnName=NETWORK_ID, id = true, useGetSet = true)
	private int networkId;

    @DatabaseField(columnName=NAME, useGetSet = true)
	private String name;

    @DatabaseField(columnName=DESCRIPTION, useGetSet = true)
	private String description;

    @DatabaseField(columnName=TIMESTAMP, useGetSet = true)
	private long timeStamp;

    @DatabaseField(columnName=SUBSCRIBED, useGetSet = true)
	private boolean subscribed;

    @DatabaseField(columnName=IS_ACTIVE, useGetSet = true)
	private boolean isActive;

    // ORMLite creates each loaded row through this no-argument constructor and then fills it
    // through the setters.
    public FeedNetwork()
    {

    }

	// The lastChecked argument is kept in timeStamp and so ends up in the time_stamp column.
	public FeedNetwork(int id, String name, String description, long lastChecked, boolean subsribed, boolean isActive)
	{
		this.networkId = id;
		this.name = name;
		this.description = description;
		this.timeStamp = lastChecked;
		this.subscribed = subsribed;
		this.isActive = isActive;
	}

	public int getNetworkId()
	{
		return networkId;
	}

	public void setNetworkId(int id)
	{
		this.networkId = id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public long getTimeStamp()
	{
		return timeStamp;
	}
	
	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}
	
    public boolean getSubscribed()
    {
        return subscribed;
    }

    public void setSubscribed(boolean subsribed)
    {
        this.subscribed = subsribed;
    }

    public boolean getIsActive()
    {
        return isActive;
    }

    public void setIsActive(boolean isActive)
    {
        this.isActive = isActive;
    }

}
