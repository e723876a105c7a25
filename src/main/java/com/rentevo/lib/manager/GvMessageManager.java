/*
 * Forwards app-wide event codes to one Android Handler, if one is set, as messages queued on that
 * handler's thread. A lazily created shared instance holds the handler: setMessageHandler replaces
 * it, getMessageHandler exposes it, and release discards the instance along with its handler. For
 * each event code, sendMessage chooses whether obj or arg1 travels with the posted Message.
 */
package com.rentevo.lib.manager;

import android.os.Handler;
import android.os.Message;

public class GvMessageManager
{
	public static char message[]=new char[]{};

	private static GvMessageManager _instance;	
	private Handler mCurrentMessageHandler;
	public static final int MSG_DOWNLOAD_FAILED 		= 0x01;
	public static final int MSG_DOWNLOAD_SUCCEEDED 		= 0x00;
	public static final int MSG_DOWNLOAD_SHOW			= 0x02;
	public static final int MSG_DOWNLOAD_START			= 0x03;
	public static final int MSG_REPORT_PROGRESS			= 0x04;
	public static final int MSG_REPORT_UNZIPING			= 0x05;
	public static final int MSG_LOADING_SHOW			= 0x06;
	public static final int MSG_LOADING_HIDE			= 0x07;
	public static final int MSG_AUTH_EXECPTION_BLOCK	= 0x0A;
	public static final int MSG_AUTH_EXECPTION_PASS		= 0x0B;
	public static final int MSG_AUTH_EXECPTION_ERROR	= 0x0C;
	public static final int MSG_AUTH_HIDE_TERMS_FRAME	= 0x0D;
	public static final int MSG_AUTH_SHOW_SMS_FRAME		= 0x0E;
	public static final int MSG_AUTH_HIDE_SMS_FRAME		= 0x0F;
	public static final int MSG_AUTH_SHOW_THANKYOU_FRAME= 0x10;
	public static final int MSG_AUTH_HIDE_THANKYOU_FRAME= 0x11; 
	public static final int MSG_CALL_ACTIVITY			= 0x12;
	
	public static final int MSG_NEWS_CLICK_EVENT		= 0x46;
	
	public static final int MSG_REPORT_C2DM_REGISTERED				= 0x32;
	public static final int MSG_REPORT_C2DM_MESSAGE					= 0x33;
	public static final int MSG_REPORT_C2DM_REGISTER_ID_UPLOAD_COMPLET	= 0x34;
	public static final int MSG_REPORT_C2DM_UNREGISTER_UPLOAD_COMPLET	= 0x35;
	
	public static GvMessageManager shared() 
	{
		if (_instance == null){
			_instance = new GvMessageManager();
		}
		return _instance;
	}	
	
	public void release() {
		_instance = null;
	}
	
	/**
	 * With no handler set, the event is silently dropped. A code not listed in the switch is also
	 * dropped, even when a handler is present.
	 */
	public void sendMessage(int message, Object obj, int arg1, int arg2) 
	{
		if ( mCurrentMessageHandler != null )
		{ 	
			switch (message) {
			  case MSG_DOWNLOAD_FAILED:
				  mCurrentMessageHandler.sendMessage(
								  Message.obtain(mCurrentMessageHandler, message));
				  break;
			  case MSG_DOWNLOAD_SUCCEEDED:
                  mCurrentMessageHandler.sendMessage(
                		  Message.obtain(mCurrentMessageHandler, message));
                  break;	
			  // These codes pass obj through as the Message's obj field, with no integer arguments
			  // attached.
			  case MSG_DOWNLOAD_SHOW:
			  case MSG_AUTH_EXECPTION_BLOCK:  
			  case MSG_AUTH_EXECPTION_PASS:
			  case MSG_AUTH_EXECPTION_ERROR:	
			  case MSG_REPORT_C2DM_REGISTERED:
			  case MSG_REPORT_C2DM_MESSAGE:
			  case MSG_NEWS_CLICK_EVENT:
				  mCurrentMessageHandler.sendMessage(Message.obtain(
						mCurrentMessageHandler, message, obj));
				  	break;
			  // Start and progress carry only arg1. For example, sendMessage(MSG_REPORT_PROGRESS,
			  // null, 40, 7) posts what 0x04 with arg1 40 and arg2 0.
			  case MSG_DOWNLOAD_START:
			  case MSG_REPORT_PROGRESS:
				  mCurrentMessageHandler.sendMessage(
					Message.obtain(mCurrentMessageHandler, message, arg1, 0));
				  break;
			  case MSG_REPORT_UNZIPING:
			  case MSG_LOADING_SHOW:
			  case MSG_LOADING_HIDE:
			  case MSG_AUTH_HIDE_TERMS_FRAME:
			  case MSG_AUTH_SHOW_SMS_FRAME:
			  case MSG_AUTH_HIDE_SMS_FRAME:
			  case MSG_AUTH_SHOW_THANKYOU_FRAME:
			  case MSG_AUTH_HIDE_THANKYOU_FRAME:
			  // There is no statement here, so these codes fall through to the case below and post
			  // a message with only what set.
			  case MSG_CALL_ACTIVITY:
					
			  case MSG_REPORT_C2DM_REGISTER_ID_UPLOAD_COMPLET:
			  case MSG_REPORT_C2DM_UNREGISTER_UPLOAD_COMPLET:
				  mCurrentMessageHandler.sendMessage(
						  Message.obtain(mCurrentMessageHandler, message));
				  break;
			}
		}
	}
	
	/**
	 * Returns null when no handler has been set, including on a fresh instance after release.
	 */
	public Handler getMessageHandler(){
		return mCurrentMessageHandler;
	}
	
	public void setMessageHandler(Handler h){
		if ( mCurrentMessageHandler != null ){
			mCurrentMessageHandler = null;
		}
		
		mCurrentMessageHandler = h;
	}

}
