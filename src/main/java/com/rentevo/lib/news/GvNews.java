/*
 * Static front end for news banners. connect sets up the data manager, restores any stored
 * impression log and starts a "NEWS_CONNECT" network task. The show and hide calls look up a
 * GvNewsAddressView by int address id through GvViewController. readyToDisplay and currentAddresId
 * are shared state: showNewsBanner remembers the last address, hideNewsBanner clears it, and
 * readyToDisplay(boolean) shows the remembered view again. getNetAlive XORs a char array with a
 * repeating key taken from GvMessageManager.message.
 */
package com.rentevo.lib.news;

import android.app.Activity;
import android.content.Context;

import com.rentevo.lib.manager.GvMessageManager;
import com.rentevo.lib.utils.GvUtils;
import com.rentevo.lib.views.GvNewsAddressView;
import com.rentevo.lib.views.GvViewController;

public class GvNews 
{
    static final char[] ns_data = {};
    static final char[] nsr_data = {};
    
    public static final String NEWS_ANDROID = "1";
    
    public static final int NEWS_TYPE_FULL   = 1;
    public static final int NEWS_TYPE_NORMAL = 2;
    
    
    /**
     * connect sets it to false; readyToDisplay(boolean) sets it from outside.
     */
    public static boolean readyToDisplay;
    /**
     * Zero means no remembered address, so an address id of 0 is never shown again by
     * readyToDisplay.
     */
    private static int currentAddresId;
    
    /********************************************************************************
     * @fn         : connect
     * @param[in ] : context
     * @param[in ] : gameId
     * @param[in ] : id
     * @param[in ] : pw
     * @param[in ] : osType
     * @return     : void
     ********************************************************************************/
    public static void connect(Context context, String gameId, String id, String pw, String osType)
    {
    	// 접속중에는 화면에 바로 보여주면 안된다.
    	readyToDisplay = false;
    	
        // Initialization comes before the stored impression log is read from the same data
        // manager.
        GvNewsDataManager.shared().initialize(context, gameId, id, pw, osType);
        
        /*
            NEWS 를 초기화 할때 이미 저장되어 있는 TOTAL IMPRESSIONS 로그를 셋팅한다.
        */
        
        GvNewsDataManager.shared().setImpressionLog(GvNewsDataManager.shared().loadStringData("totalImpressions"));
        
        // The network task is started last, after the data manager is set up and the log is
        // restored.
        GvNewsNet svr = new GvNewsNet();
        svr.execute( "NEWS_CONNECT" );
    }
    
    /********************************************************************************
     * @fn         : adjustNewsButtonPositionFromLeft
     * @param[in ] : address ID
     * @param[in ] : 베너 좌측으로부터의 거리
     * @return     : void
     ********************************************************************************/
    public static void adjustNewsButtonPositionFromLeft( int addressID , int pixel )
    {
    	// An id with no registered view makes this call do nothing.
    	GvNewsAddressView view = (GvNewsAddressView)GvViewController.shared().getView( addressID );
    	if( view != null )
    		view.changeButtonPosition(pixel);
    }
    
    
    public static void release()
    {
    }
    
    public static void showNewsBanner( int addressID  ) 
    {
        GvUtils.log("!!!!!!!!!!!!!!!!!!!!!!!!");
        GvUtils.log("!!" + " showNewsBanner " + addressID );
        GvUtils.log("!!!!!!!!!!!!!!!!!!!!!!!!");
          
        //readyToDisplay가 true로 설정되었을때 가장 마지막으로 호출된 Banner Address로 배너를 보여주기 위해서..
        currentAddresId = addressID;

        GvNewsAddressView view = (GvNewsAddressView)GvViewController.shared().getView( addressID );
        
        if( view != null )
        {
        	view.show();
        }
    }
       
	public static void hideNewsBanner( int addressID )
    {
		// Clears the remembered id whatever it was: showing 7 and then hiding 5 also forgets 7.
		currentAddresId = 0;
		
    	GvNewsAddressView view = (GvNewsAddressView)GvViewController.shared().getView( addressID );
         
    	if(view != null)
        {
    		view.hide();
        }   
    }
	
    public static void hideAllNewsBanners()
    {
    	// The id array is null until GvBannerManager.initialize has run, and then there is nothing
    	// to hide.
    	if(GvBannerManager.shared().bannerAddressIdNames != null)
    	{
	    	int bannerAddress_Count = GvBannerManager.shared().bannerAddressIdNames.length;
	    	for(int i=0; i<bannerAddress_Count;i++)
	    	{
    			// Unlike hideNewsBanner, this leaves currentAddresId set, so readyToDisplay can
    			// show that view again.
    			int addressId = Integer.parseInt( GvBannerManager.shared().bannerAddressIdNames[ i ] );
	    			
	    		GvNewsAddressView view = (GvNewsAddressView)GvViewController.shared().getView( addressId );
	             
	        	if(view != null)
	            {
	        		view.hide();
	            }
    		
	    	}	    	
    	}
    
    }

    
    public static void addNewsBannerAddressId(Activity activity ,
             								  int addressId, 
             								  int index, 
             								  int newsType)
    {
        // The arguments are passed on in a different order, with newsType before index.
        GvViewController.shared().addBannerAddressId( activity, addressId, newsType, index);
    }
    
    public static void endSession()
    {
        // Writes the stored impression log only when none is already stored; see
        // GvBannerManager.makeImpressionLogData.
        GvBannerManager.shared().makeImpressionLogData();
    }
    
    public static void readyToDisplay(boolean is)
    {
        GvNews.readyToDisplay = is;
        
        /*
            ready상태로 설정이 되면 .. 마지막으로 호출된 어드레스Id로
            다시한번 배너를 보여주기위해서 함수를 호출한다.
        */
        if( currentAddresId != 0)
        {
        	GvNewsAddressView view = (GvNewsAddressView)GvViewController.shared().getView( currentAddresId );
        	 if(view != null)
             {
         		view.show();
             }
        }

    	
    }
    
    /*********************************************************************
     * @fn         : getNetAlive
     * @brief      : XOR-decodes the given data with GvMessageManager.message
     * @return     : string
     *************************************************************************/
    public static String getNetAlive(char[] message) 
    {
        try
        {
            if (message != null)
            {
                // The key repeats over the message: with a key of length 3, message index 4 uses
                // key[1]. An empty key makes i % kLength throw, and the catch below turns that
                // into null.
                char []key = GvMessageManager.message;
                int mLength = message.length;
                int kLength = key.length;
                
                char []bData = new char[mLength];
                int i;
              
                for (i = 0; i < mLength; ++i)
                {
                    // key[i % kLength] means repeating key
                    bData[i] = (char) (message[i] ^ key[i%kLength]);
                }
              
                return new String(bData);
            }
        }
        catch(Exception err)
        {
        }
        // Reached for a null message or after any exception in the loop.
        return null;
    }
}
