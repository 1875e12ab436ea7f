/*
 * Looks up LocationData rows by the vid column, one at a time or for a list of ids, and inserts
 * locations that are not already stored.
 */
package com.ixvefen.db.dao;

import com.ixvefen.data.LocationData;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LocationDao extends BaseDaoImpl<LocationData, Integer>{

	public LocationDao(ConnectionSource connectionSource,
			Class<LocationData> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		initialize();
	}
	public ArrayList<LocationData> getLocationsByListId(List<String> ids) throws SQLException  {		
		ArrayList<LocationData> result = new ArrayList<LocationData>();		
		QueryBuilder<LocationData, Integer> builder = queryBuilder();
		// The query result is cast to ArrayList; here vid is matched against strings, while
		// getLocationById passes an Integer.
		result = (ArrayList<LocationData>) builder.where().in("vid", ids).query();		
		return result;
	}
	
	public LocationData getLocationById(Integer id) throws SQLException{
		QueryBuilder<LocationData, Integer> builder = queryBuilder();
		// First row with this vid, or null when there is none.
		List<LocationData> result = builder.where().eq("vid", id).query();		  	      
	    return (!result.isEmpty()) ? result.get(0) : null;
	}
	
	public void insertLocation(LocationData location) throws SQLException{
		// Leaves a row already stored under the same id unchanged.
		createIfNotExists(location);		
	}
	
	public void insertLocations(ArrayList<LocationData> locations) throws SQLException {
		for(LocationData loc : locations){
			// Each location is a separate insert, so a failure throws and leaves the earlier ones
			// stored.
			createIfNotExists(loc);
		}			
	}

}
