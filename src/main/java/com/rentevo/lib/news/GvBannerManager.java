/*
 * Builds the banner setup from a banner JSON config and hands it to the views. For each address it
 * builds a GvBannerAddress, collects the ids of image-type banners, saves that id list, and
 * deletes stored PNG files whose ids no longer appear in it. It then passes each address's data to
 * its view. One shared instance holds the state, and initialize must run first:
 * getGvBannerAddress, makeImpressionLogData and GvNews.hideAllNewsBanners read the map and id
 * array it fills. makeImpressionLogData turns the per-banner impression counters into one stored
 * "totalImpressions" string and resets the counters to zero.
 */
package com.rentevo.lib.news;

import com.rentevo.lib.utils.GvUtils;
import com.rentevo.lib.views.GvNewsAddressView;
import com.rentevo.lib.views.GvViewController;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GvBannerManager 
{
    /**
     * Created on the first shared() call and cleared by release(), so the next shared() builds a
     * new manager whose map and id array stay null until initialize runs again.
     */
    private static GvBannerManager myInstance;
    
    /**
     * Keyed by the address id strings listed under BANNER_ADDR_ID; while it is null,
     * getGvBannerAddress answers null for every id.
     */
    private HashMap<String, GvBannerAddress> bannerAddressMap;
    /**
     * Address ids in config order; GvNews reads this array and parses each entry as the int id of
     * a view.
     */
    public String[] bannerAddressIdNames;
    
    private org.json.JSONObject bannerData;
    
    /**
     * Image banner ids found in the current initialize call; saved under "imageBannerIds" and
     * compared with the saved list.
     */
    private org.json.JSONArray currentImageBannerIds;
    /**
     * Id list stored by an earlier initialize; it stays null when nothing was stored, and then the
     * file deletion step is skipped.
     */
    private org.json.JSONArray savedImageBannerIds;
    
    public static GvBannerManager shared(){
        if ( myInstance == null)
        {
            myInstance = new GvBannerManager();
        }
        return myInstance;
    }
    
    /**
     * Gives null both before initialize and for an id not listed in the config.
     */
    public GvBannerAddress getGvBannerAddress(String bannerAddressId)
    {
        return ( ( bannerAddressMap == null )? null : bannerAddressMap.get( bannerAddressId) );  
    }
    
    public void initialize(org.json.JSONObject _bannerData)
    {

        try
        { 
            // Starts empty on each call, so ids from an earlier call are not carried over into the
            // new saved list.
            currentImageBannerIds = new org.json.JSONArray();
            
            String savedImageBannerIds_String = 
            		GvNewsDataManager.shared().loadStringData("imageBannerIds");
            
            // The stored list is read before this call overwrites the same key, because the
            // deletion step needs the earlier ids.
            if(savedImageBannerIds_String != null)
            {
	            savedImageBannerIds = new org.json.JSONArray(savedImageBannerIds_String);
	            GvUtils.log("|" + "savedImageBannerIds \n"+savedImageBannerIds.toString(5));
            }
            
          
            bannerAddressMap      = new HashMap<String, GvBannerAddress>();
            // Each entry names another key of _bannerData whose object describes that address.
            JSONArray bannerAddresIds = _bannerData.getJSONArray("BANNER_ADDR_ID");
            
            if(bannerAddresIds != null){
                int _length = bannerAddresIds.length();
                bannerAddressIdNames = new String[_length];
                for(int i =0; i<_length; i++){
                    bannerAddressIdNames[i] = bannerAddresIds.getString(i);
                    
                    JSONObject bannerAddress = _bannerData.getJSONObject(bannerAddressIdNames[i]);
                                      
                    bannerAddressMap.put(   bannerAddressIdNames[i]   ,    
                                            new GvBannerAddress ( bannerAddressIdNames[i], bannerAddress));
                    
                    
                    
                    // Only addresses whose BANNER_TYPE equals the string "2" add their banner ids
                    // to the image list.
                    if(bannerAddress.get("BANNER_TYPE").equals("2"))
                    {
                        // 이미지 타입에 대하여만 처리한다.
                        
                        JSONArray banners = bannerAddress.getJSONArray("BANNERS");
                        
                        int bannerCount = banners.length();
                        for(int j =0; j<bannerCount;j++)
                        {
                        	JSONObject bannerIMG = banners.getJSONObject(j);
                            // Every BANNER_ID is appended as found, and duplicates are kept.
                            currentImageBannerIds.put( bannerIMG.getString( "BANNER_ID" ) );                        	
                        }
                        
                   
                        
                     }
                    
                    
                    
                }
                
                // 1. Current banner Id string을 저장한다.
                GvNewsDataManager.shared().saveStringData( "imageBannerIds",
                                                           currentImageBannerIds.toString() );
                
                // 2. BannerId를 비교하여 사용하지 않은 파일은 삭제한다.
                if( savedImageBannerIds != null)
                {
                	// By now the new list is saved, so the next call compares against it. Each
                	// saved id is searched for linearly among the current ids, and its PNG file is
                	// removed only when no match exists. Example: saved [a, b], current [b, c]:
                	// only a's file is removed.
                	int savedBannerImageCount = savedImageBannerIds.length();
                	int currentbannerImageCount = currentImageBannerIds.length();
                		
                	
                	// saved된 Id
                	for(int i =0; i<savedBannerImageCount;i++)
                	{
                		// The cast assumes every stored element is a String, as written by the
                		// save step above.
                		String _savedId = (String)savedImageBannerIds.get(i);
                		boolean _findFiles = false;
                		
                		//current String Id
                		for(int j =0; j<currentbannerImageCount;j++)
                		{
                			String _currentId = (String)currentImageBannerIds.get(j);
                			
                			GvUtils.log("");
                			GvUtils.log("|" + "Check BannerImage" +  "" );
                			GvUtils.log("|" + "_savedId : " + _savedId +  "" );
                			GvUtils.log("|" + "_currentId : " + _currentId +  "" );
                			GvUtils.log("");
                			
                			if(_savedId.equals(_currentId))
                			{
                				_findFiles = true;
                				break;
                			}        			
                		}
                		
                		if(!_findFiles)
                		{
                			// try to delete saved background Image ID.
                			GvNewsDataManager.shared().removePngFile(_savedId);
                		}
                		
                	}
                }
                
                             
                 
 
                
                // Second pass over the same ids, run after file cleanup. Each id string must parse
                // as an int view id; a non-numeric id throws NumberFormatException, which the
                // JSONException handler below does not catch.
                for(int k =0; k<_length; k++)
                {
                	GvUtils.log("");
                    GvUtils.log("|" + "Initialize Banner Address View with Banner Address Data "+"");
                    GvUtils.log("|" + "addressIds[k] : "+bannerAddressIdNames[k]+"");
                    GvUtils.log("|" + "bannerAddress.get(addressIds[k])  : "+bannerAddressMap.get(bannerAddressIdNames[k])+"");
                    GvUtils.log("|" + "bannerAddressIdNames[k]  : "+bannerAddressIdNames[k]+"");
                    GvUtils.log("");
                                      
                    /* NewsAddressView에 BannerAddress Data를 Set한다 */
                    
                    // 해당어드레스 int값 
                    
                    int addressId = Integer.parseInt( bannerAddressIdNames[ k ] );
                    
                    // When the view controller returns no view for this id, the address data is
                    // kept in the map but given to no view.
                    GvNewsAddressView v = 
                        (GvNewsAddressView)	GvViewController.shared().getView( addressId );
                    
                    // 해당되는 어드레스 ID가 있다면 설정한다.
                    if(v != null)
                    {
                    	v.setBannerAddressData(  bannerAddressMap.get(bannerAddressIdNames[k])     );
                    }
                    
                }
                
                return;
            }   
        } 
        catch (JSONException e) 
        {
            // A JSON error stops the work where it happens, so fields assigned earlier keep their
            // partial contents.
            e.printStackTrace();
        }
    }
    
    
    /**
     * Returns at once while a "totalImpressions" string is stored, so the counters keep growing
     * and are not reset until that key is absent.
     */
    public void makeImpressionLogData()
    {          
        if(GvNewsDataManager.shared().loadStringData("totalImpressions") != null) 
        return;
        
        if (bannerAddressIdNames != null )
        {
            try
            {
                StringBuffer    impressionLogs = new StringBuffer();
                
                int             bannerAddressLength = bannerAddressIdNames.length;
                
                // Loop Banner Address ID 
                for( int k=0;k<bannerAddressLength ; k++ )
                {
                    //GvBannerAddres 타입의 어드레스 객체 
                    GvBannerAddress _BannerAddress = getGvBannerAddress(bannerAddressIdNames[k]);
                    // Ids with no entry in the map are skipped rather than logged.
                    if( _BannerAddress == null )
                        continue;
                    
                    // One log entry is made for each id in the address's bannerIdString array.
                    int _bannerIdsLength = _BannerAddress.bannerIdString.length;
                    
                    // 해당 어드레스 ID내에 있는 BannerId 횟수만큼 로그를 생성한다.
                    for(int j=0;j<_bannerIdsLength ; j++ )
                    {
                        String _bannerId = _BannerAddress.bannerIdString[j];
                        
                        int imprCount;
                        
                        //bannerId에 대한 totoalCount를 받아온다.
                        imprCount = GvNewsDataManager.shared().loadIntData( _bannerId + "ImpressionCount");
                        
                        
                        // logString = bannerID:count|
                        impressionLogs.append(_bannerId).append(":"+imprCount);
                        // Entries are "id:count" followed by "|", so ids "10" with count 3 and
                        // "11" with count 0 give "10:3|11:0|", with a trailing separator. Each
                        // counter is zeroed right after it is read.
                        impressionLogs.append("|");
                        
                        // 해당 bannerId ImpressionCount를 0으로 초기화
                        GvNewsDataManager.shared().saveIntData(_bannerId + "ImpressionCount", 0);
                      
                    }
                }
                
                // 위의 항목으로 최종 log string이 생성된다
                GvUtils.log("===============================");
                GvUtils.log("| makeImpressionLogData " +impressionLogs.toString());
                GvUtils.log("===============================");
                // 해당 data를 저장해준다.
                GvNewsDataManager.shared().saveStringData("totalImpressions", impressionLogs.toString());
                
            }    
                catch(Exception err)
                {
                    err.printStackTrace();
                }  
        }
    }
    
    /**
     * Only the current id list and the singleton are cleared; a caller still holding the old
     * object keeps its map and id array.
     */
    public void release()
    {
        currentImageBannerIds = null;
        
        myInstance = null;
    }
    
}
