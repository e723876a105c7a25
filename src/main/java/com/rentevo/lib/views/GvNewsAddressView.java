/*
 * Shows one banner address in one of two forms chosen at construction: a normal strip whose
 * ViewFlipper rotates image banners and slides in and out from the top or bottom edge, or a
 * full-screen dimmed overlay whose WebView loads each banner's page. setBannerAddressData must be
 * called before show(), because show reads addressObj and addBannerIdViews reads bannerIds. show()
 * rebuilds the banner children and, for the normal type, opens the strip once when the stored
 * "isNewNews" flag is 1. The strip moves its frame margin between 0 (open) and minus ANI_HEIGHT
 * dip (closed) and plays slideUp or slideDown. Closing arms a redisplay timer that either reopens
 * the strip or, if the view was hidden meanwhile, sets the flag back to 1.
 */
package com.rentevo.lib.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.rentevo.lib.GvActivity;
import com.rentevo.lib.manager.GvDataManager;
import com.rentevo.lib.manager.GvMessageManager;
import com.rentevo.lib.news.GvBannerAddress;
import com.rentevo.lib.news.GvBannerId;
import com.rentevo.lib.news.GvNews;
import com.rentevo.lib.news.GvNewsDataManager;
import com.rentevo.lib.utils.GvUtils;

public class GvNewsAddressView extends GvNewsFrame {
	private Context mContext;
	private GvBannerAddress addressObj;
	
	/**
	 * NEWS_POS_BOTTOMUP anchors the strip to the bottom edge; any other value anchors it to the
	 * top, and every layout and animation branch below tests it this way.
	 */
	private int position;
	/**
	 * Used as the view id of this frame, its WebView and each banner view, and as the prefix of
	 * the persisted "<addressId>isNewNews" flag.
	 */
	private int addressId;
	
	// 애니메이션
	private TranslateAnimation slideUp;	
	private TranslateAnimation slideDown;
	/**
	 * Created lazily once and then reused, so removeRedisplayTimer can cancel the exact Runnable
	 * that setRedisplayTimer posted.
	 */
	private Runnable timerExecute;
	
	// 배너 위젯
	private final int ANI_HEIGHT = 120;
	/**
	 * Fixed id that lets addBannerIdViews detect through findViewById whether the flipper is
	 * already attached.
	 */
	private final int FLIPPER_ID = 565;  
	private ImageButton buttonNewsTxt;
	private Button buttonNewsCancel;
	private ViewFlipper flipper;
	/**
	 * Built only for the non-normal type; flipper, both buttons and both animations are built only
	 * for the normal type, so methods using them assume that type.
	 */
	private FullBannerBackground fullBanner;
	
	private int[] bannerIds;
	private StringBuffer sb;
	private int firstIdx = 0;
	
	/**
	 * Bound to the looper of the constructing thread; the posted Runnables below run there and do
	 * their layout and visibility changes on it.
	 */
	Handler mHandler = new Handler();
	/**
	 * Separate handler reserved for the redisplay Runnable.
	 */
	private Handler timer = new Handler();
		
	public GvNewsAddressView(Context context, int addressId, int type, int pos) {
		super(context, type);

		this.mContext = context;
        this.position = pos;
        this.addressId = addressId;
        
        setId(addressId);
        addressObj = null;
        
        GvUtils.log("+++++++++++++++++++++++++++++++++++++++++++++++");
        GvUtils.log("|Create GvNewsAddressView");
        GvUtils.log("|addressId : " + addressId);
        GvUtils.log("|position : " + position);
        GvUtils.log("|type : " + bannerType);
        GvUtils.log("+-------------------");
        
        // The normal type builds the sliding strip; every other type gets the full-screen overlay
        // in the else branch.
        if(bannerType == GvNews.NEWS_TYPE_NORMAL) {
	        flipper = new ViewFlipper(mContext);
	        flipper.setId(FLIPPER_ID);
	        
	        // create flipper
	        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
			alphaAnimation.setDuration(500);
			// Each incoming banner fades in from half opacity over 500 ms. When the fade ends, a
			// banner whose image is missing is skipped with showNext; otherwise one impression is
			// counted for it.
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					View v = flipper.getCurrentView();
					if(v instanceof BannerIdView) {
						ImageView img = (ImageView)v;
						Drawable d = img.getDrawable();
						if(d == null) {
							flipper.showNext();
						} else {
							((BannerIdView)v).bannerIdObj.increaseImpression();
						}
					}
				}
			});
	        flipper.setInAnimation(alphaAnimation);
	        
	        // set layer properties
	  		FrameLayout.LayoutParams paramsFrame = (FrameLayout.LayoutParams) getLayoutParams();
	  		// A margin of minus ANI_HEIGHT dip is the closed state: the 120 dip banner area is
	  		// pushed past the anchored edge. The tab click handler treats any nonzero margin as
	  		// closed and 0 as open.
	  		if(position == GvViewController.NEWS_POS_BOTTOMUP) {
	  			paramsFrame.gravity = Gravity.LEFT | Gravity.BOTTOM;
	  			paramsFrame.bottomMargin = getPxFromDip(-ANI_HEIGHT);
	  		} else {
	  			paramsFrame.gravity = Gravity.LEFT | Gravity.TOP;
	  			paramsFrame.topMargin = getPxFromDip(-ANI_HEIGHT);
	  		}
	  		setLayoutParams(paramsFrame);
	  		
	  		// create navigation view
	  		buttonNewsTxt = new ImageButton(mContext);
	  		FrameLayout.LayoutParams paramsButton 
	  		= new FrameLayout.LayoutParams(getPxFromDip(113), getPxFromDip(40));
	  		// The 113×40 dip tab sits on the frame edge opposite its anchor, so it stays on screen
	  		// while the banner area is pushed off.
	  		if(position == GvViewController.NEWS_POS_BOTTOMUP){
	  			paramsButton.gravity = Gravity.LEFT | Gravity.TOP;
	  			paramsButton.bottomMargin = getPxFromDip(0);
	  		} else {
	  			paramsButton.gravity = Gravity.LEFT | Gravity.BOTTOM;
	  			paramsButton.topMargin = getPxFromDip(0);
	  		}
	  		paramsButton.leftMargin = getPxFromDip(15);
	  		buttonNewsTxt.setId(GvViewController.NEWS_TEXT_IMAGE);
	  		buttonNewsTxt.setLayoutParams(paramsButton);
	  		buttonNewsTxt.setScaleType(ImageView.ScaleType.FIT_XY);
	  		
			// The pressed state must be added before the empty state set, because
			// StateListDrawable uses the first matching entry and an empty set matches every
			// state.
			if(position == GvViewController.NEWS_POS_BOTTOMUP){
				Drawable top = GvDataManager.shared().getDrawable("news_b_bottom");
				Drawable over = GvDataManager.shared().getDrawable("news_b_bottom_over");
				StateListDrawable temp = new StateListDrawable();
				temp.addState(new int[] {android.R.attr.state_pressed}, over);
				temp.addState(new int[] {}, top);
				buttonNewsTxt.setBackgroundDrawable(temp);
			} else {
				Drawable top = GvDataManager.shared().getDrawable("news_b_top");
				Drawable over = GvDataManager.shared().getDrawable("news_b_top_over");
				StateListDrawable temp = new StateListDrawable();
				temp.addState(new int[] {android.R.attr.state_pressed}, over);
				temp.addState(new int[] {}, top);
				buttonNewsTxt.setBackgroundDrawable(temp);
			}
			buttonNewsTxt.setClickable(true);
			// Toggles the strip by reading the current margin: nonzero opens it, zero closes it.
			buttonNewsTxt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println("Click buttonNewsTxt");
					FrameLayout.LayoutParams paramsFrame = (FrameLayout.LayoutParams) getLayoutParams();

					if(position == GvViewController.NEWS_POS_BOTTOMUP){
						if(paramsFrame.bottomMargin != 0) {
	                		openNewsBanner();
	                	} else {
	                		closeNewsBanner();
	                	}
					} else {
						if(paramsFrame.topMargin != 0) {
	                		openNewsBanner();
	                	} else {
	                		closeNewsBanner();
	                	}
					}
				}
			});
			addView(buttonNewsTxt);
	  		
	  		// create 'X' button
	  		buttonNewsCancel = new Button(mContext);
	  		// An 80 dip close area in the top-right corner. Its background color has a zero alpha
	  		// byte, so it is an invisible hit area over the banner.
	  		FrameLayout.LayoutParams paramsButtonCancel 
				= new FrameLayout.LayoutParams(getPxFromDip(80), getPxFromDip(80));
	  		paramsButtonCancel.gravity = Gravity.RIGHT | Gravity.TOP;
	  		// In the bottom-up layout the tab occupies the top edge, so the close area is moved
	  		// down 30 dip.
	  		if(position == GvViewController.NEWS_POS_BOTTOMUP){
	  			paramsButtonCancel.topMargin = getPxFromDip(30);
	  		}
			buttonNewsCancel.setLayoutParams(paramsButtonCancel);
			buttonNewsCancel.setBackgroundColor(0x000000ff);
			buttonNewsCancel.setClickable(true);
			buttonNewsCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeNewsBanner();
				}
			});
			addView(buttonNewsCancel);
			
			// create animation
	  		float tension = 1.5f;
			// With tension 1.5 the slide first moves slightly backwards and then overshoots its
			// end point before settling.
			Interpolator interpolator = new AnticipateOvershootInterpolator(tension);
			interpolator.getInterpolation(0f);
			
			// slideUp Animation
			if(position != GvViewController.NEWS_POS_BOTTOMUP) {
				// For a top strip, slideUp moves the content from 0 to −120 dip and closes it. For
				// a bottom strip it starts 120 dip lower and ends at 0, so after the margin is set
				// to 0 the strip appears to rise into place.
				slideUp = new TranslateAnimation(0, 0, 0, getPxFromDip(-ANI_HEIGHT));
			} else {
				slideUp = new TranslateAnimation(0, 0, getPxFromDip(ANI_HEIGHT), 0);
			}
			slideUp.setDuration(700);
			slideUp.setInterpolator(interpolator);
			slideUp.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}	
				@Override
				public void onAnimationEnd(Animation animation) {
					// slideUp closes only a top strip. Its margin stays 0 while the animation
					// plays and is set to minus ANI_HEIGHT only when it ends, so the strip does
					// not vanish before the slide is seen. The tab returns 500 ms later.
					if(position != GvViewController.NEWS_POS_BOTTOMUP) {
						FrameLayout.LayoutParams paramsFrame = (FrameLayout.LayoutParams) getLayoutParams();
						paramsFrame.topMargin = getPxFromDip(-ANI_HEIGHT);
						setLayoutParams(paramsFrame);
						
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								buttonNewsTxt.setVisibility(View.VISIBLE);
							}
				    	}, 500);
					} 
				}
			});
			
			// slideDown Animation
			if(position != GvViewController.NEWS_POS_BOTTOMUP) {
				// Mirror of slideUp: it opens a top strip from −120 dip to 0 and closes a bottom
				// strip from 0 to +120 dip.
				slideDown = new TranslateAnimation(0, 0, getPxFromDip(-ANI_HEIGHT), 0);
			} else {
				slideDown = new TranslateAnimation(0, 0, 0, getPxFromDip(ANI_HEIGHT));
			}
			
			slideDown.setDuration(700);
			slideDown.setInterpolator(interpolator);
			slideDown.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}	
				@Override
				public void onAnimationEnd(Animation animation) {
					// Same closing step as in slideUp, applied to the bottom margin of a bottom
					// strip.
					if(position == GvViewController.NEWS_POS_BOTTOMUP) {
						FrameLayout.LayoutParams paramsFrame = (FrameLayout.LayoutParams) getLayoutParams();
						paramsFrame.bottomMargin = getPxFromDip(-ANI_HEIGHT);
						setLayoutParams(paramsFrame);
						
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								buttonNewsTxt.setVisibility(View.VISIBLE);
							}
				    	}, 500);
					} 
				}
			});
        } else {
        	// The full type covers the parent with a dimmed background that holds the centred web
        	// banner panel.
        	fullBanner = new FullBannerBackground(getContext());
        	addView(fullBanner, fullBanner.getLayoutParams());
        }
	}
	
	/**
	 * A full-size layer with black at 0x99 alpha behind the web panel; load and release pass
	 * through to the panel.
	 */
	class FullBannerBackground extends FrameLayout {
		private BannerIdFullBannerView banner;
		
		public FullBannerBackground(Context context) {
			super(context);
			LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, 
					FrameLayout.LayoutParams.MATCH_PARENT);
			setBackgroundColor(0x99000000);
			setFocusableInTouchMode(true);
			setLayoutParams(params);
			banner = new BannerIdFullBannerView(getContext());
			banner.setBackgroundColor(0xffffff);
			addView(banner, banner.getLayoutParams());
		}
		
		public void load() {
			banner.load();
		}
		
		public void release() {
			if(banner != null) {
				banner.release();
				banner = null;
			}
		}
		
		/**
		 * Consuming every touch keeps taps on the dimmed area from reaching views underneath the
		 * overlay.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}
	}
	
	/**
	 * A fixed-size panel: a 760×422 dip WebView in landscape or 422×760 dip in portrait, with a
	 * spinner, numbered tabs and a close button laid over it.
	 */
	class BannerIdFullBannerView extends FrameLayout {
		private Context mContext;
		BannerIdWebView webView;
		private GvBannerId[] bannerIdObjs;
		private ProgressBar bar;
		ImageButton button1, button2, button3;
		
	    public BannerIdFullBannerView(Context context) {
			super(context);
			mContext = context;
			FrameLayout.LayoutParams params;
			
			int ori = GvActivity.getRotation();
			// Rotation 90 or 270 counts as landscape; 0, 180 and any other value count as
			// portrait.
			if(ori == Surface.ROTATION_90 || ori == Surface.ROTATION_270) {  
				GvUtils.log("################ WebView landscape");
				params = new FrameLayout.LayoutParams(
						getPxFromDip(760), 
						getPxFromDip(422));
			} else {
				GvUtils.log("################ WebView portrait ");
				params = new FrameLayout.LayoutParams(
						getPxFromDip(422), 
						getPxFromDip(760));
			}
			
			params.gravity = Gravity.CENTER;
			setLayoutParams(params);
			setBackgroundColor(0xffffff);
			
			if(webView == null) {
				webView = new BannerIdWebView(context);
				LayoutParams webparam = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, 
						FrameLayout.LayoutParams.MATCH_PARENT);
				webView.setLayoutParams(webparam);
				webView.setBackgroundColor(Color.TRANSPARENT);
				addView(webView, webView.getLayoutParams());
			}
			
			if(bar == null) {
				bar = new ProgressBar(getContext());
	  			FrameLayout.LayoutParams params2 
				= new FrameLayout.LayoutParams(getPxFromDip(60), getPxFromDip(60));
	  			params2.gravity = Gravity.CENTER;
				bar.setLayoutParams(params2);
				addView(bar, bar.getLayoutParams());
			}
		}
	    
	    /**
	     * Builds numbered tabs 40 dip apart (left margins 0, 50 and 100 dip). Case 3 has no break
	     * and falls into case 2, so three ids build tabs 3, 1 and 2, and two ids build tabs 1 and
	     * 2. Fewer than two ids add nothing. Four or more match no case, so the navi container is
	     * added empty.
	     */
	    public void addNavicationButton() {
	    	int idSize = bannerIds.length;
	    	if(idSize >= 2) {
	    		FrameLayout navi = new FrameLayout(mContext);
	    		FrameLayout.LayoutParams params 
					= new FrameLayout.LayoutParams(getPxFromDip(150), getPxFromDip(40));
	    		params.leftMargin = getPxFromDip(30);
	    		params.topMargin = getPxFromDip(30);
	    		params.gravity = Gravity.LEFT | Gravity.TOP;
	    		navi.setBackgroundColor(Color.TRANSPARENT);
	    		navi.setLayoutParams(params);
	    		
	    		switch(idSize) {
	    		case 3:
	    			if(button3 == null) {
	    				// 그림 3
	    				FrameLayout.LayoutParams params3 
	    					= new FrameLayout.LayoutParams(getPxFromDip(40), getPxFromDip(40));
		  				params3.gravity = Gravity.LEFT | Gravity.TOP;
		  				params3.leftMargin = getPxFromDip(100);
		  				
		  				Drawable top3 = GvDataManager.shared().getDrawable("no_03");
						Drawable over3 = GvDataManager.shared().getDrawable("no_03_over");
						StateListDrawable temp = new StateListDrawable();
						// The "over" image shows while a tab is selected; each click clears all
						// tabs and then selects itself.
						temp.addState(View.ENABLED_SELECTED_STATE_SET, over3);
						temp.addState(new int[] {}, top3);
		  				
		  				button3 = new ImageButton(mContext);
		  				button3.setBackgroundDrawable(temp);
		  				button3.setLayoutParams(params3);
		  				button3.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								clearSleceted();
								button3.setSelected(true);
					    		// Index 2 matches the third entry of bannerIdObjs, which load
					    		// builds in bannerIdString order.
					    		webView.loadFullBanner(bannerIdObjs[2]);
							}
						});
						// Tabs start invisible; showNaviButton reveals them when the page finishes
						// or 2 s after it starts.
						button3.setVisibility(View.INVISIBLE);
						navi.addView(button3, button3.getLayoutParams());
	    			} else {
	    				button3.setSelected(false);
	    			}
	    		case 2:
	    			if(button1 == null) {
		    			// 그림 1
		  				Drawable top1 = GvDataManager.shared().getDrawable("no_01");
						Drawable over1 = GvDataManager.shared().getDrawable("no_01_over");
						StateListDrawable temp = new StateListDrawable();
						temp.addState(View.ENABLED_SELECTED_STATE_SET, over1);
						temp.addState(new int[] {}, top1);
		  				FrameLayout.LayoutParams params1 
		  					= new FrameLayout.LayoutParams(getPxFromDip(40), getPxFromDip(40));
		  				params1.gravity = Gravity.LEFT | Gravity.TOP;
		  				button1 = new ImageButton(mContext);
		  				button1.setBackgroundDrawable(temp);
		  				button1.setLayoutParams(params1);
		  				button1.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								clearSleceted();
								button1.setSelected(true);
					    		webView.loadFullBanner(bannerIdObjs[0]);
							}
						});
		  				button1.setVisibility(View.INVISIBLE);
		  				// Tab 1 starts selected because load first displays bannerIdObjs[0].
		  				button1.setSelected(true);
		  				navi.addView(button1, button1.getLayoutParams());
	    			} else {
	    				button1.setSelected(true);
	    			}
	    			
	    			
	    			if(button2 == null) {
	    				// 그림 2
	    				FrameLayout.LayoutParams params2 
	    					= new FrameLayout.LayoutParams(getPxFromDip(40), getPxFromDip(40));
		  				params2.gravity = Gravity.LEFT | Gravity.TOP;
		  				params2.leftMargin = getPxFromDip(50);
		  				
		  				Drawable top2 = GvDataManager.shared().getDrawable("no_02");
						Drawable over2 = GvDataManager.shared().getDrawable("no_02_over");
						StateListDrawable temp = new StateListDrawable();
						temp.addState(View.ENABLED_SELECTED_STATE_SET, over2);
						temp.addState(new int[] {}, top2);
		  				
		  				button2 = new ImageButton(mContext);
		  				button2.setBackgroundDrawable(temp);
		  				button2.setLayoutParams(params2);
		  				button2.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								clearSleceted();
								button2.setSelected(true);
					    		webView.loadFullBanner(bannerIdObjs[1]);
							}
						});
						button2.setVisibility(View.INVISIBLE);
						navi.addView(button2, button2.getLayoutParams());
	    			} else {
	    				button2.setSelected(false);
	    			}
	    			break;
	    		}
	    		
	    		addView(navi, navi.getLayoutParams()); 
	    	}
	    }
	   
	    
	    public void clearSleceted() {
	    	if(button1!=null) button1.setSelected(false);
	    	if(button2!=null) button2.setSelected(false);
	    	if(button3!=null) button3.setSelected(false);
	    }
	    
	    /**
	     * Drops references only; the views stay attached to their parents.
	     */
	    public void release() {
	    	webView = null;
			button1 = null;
			button2 = null;
			button3 = null;
			bannerIdObjs = null;
		}
	    
	    public void showNaviButton() {
	    	if(button1!=null) button1.setVisibility(View.VISIBLE);
	    	if(button2!=null) button2.setVisibility(View.VISIBLE);
	    	if(button3!=null) button3.setVisibility(View.VISIBLE);
	    }
	    
	    /**
	     * bar is created in the constructor, so it is non-null here and in hideProgress.
	     */
	    public void showProgress() {
			bar.setVisibility(View.VISIBLE);
		}
	    
	    public void hideProgress() {
			bar.setVisibility(View.INVISIBLE);
		}
	    
		/**
		 * The close button reuses the outer buttonNewsCancel field. The full-type constructor
		 * never creates it, so the first load builds a 60 dip close image that calls the outer
		 * hide().
		 */
		public void load() {
			if(buttonNewsCancel == null) {
				buttonNewsCancel = new Button(mContext);
				FrameLayout.LayoutParams params = 
						new FrameLayout.LayoutParams(getPxFromDip(60), getPxFromDip(60));
				params.gravity = Gravity.RIGHT | Gravity.TOP;
				params.rightMargin = getPxFromDip(10);
				params.topMargin = getPxFromDip(10);
				buttonNewsCancel.setLayoutParams(params);
				buttonNewsCancel.setBackgroundDrawable(GvDataManager.shared().getDrawable("close_b"));
				buttonNewsCancel.setClickable(true);
				buttonNewsCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hide();
					}
				});
				buttonNewsCancel.setVisibility(View.INVISIBLE);
				addView(buttonNewsCancel);
			}
			
			// Sorting runs before bannerIdString is read, so the tabs and bannerIdObjs follow the
			// order sortBannerIdByPriority leaves. With zero ids, the index 0 access below throws
			// ArrayIndexOutOfBoundsException.
			addressObj.sortBannerIdByPriority();
			addNavicationButton();
			int idSize = bannerIds.length;
			bannerIdObjs = new GvBannerId[idSize];
			String bid = null;
			for(int i = 0; i < idSize; i++) {
				bid = addressObj.bannerIdString[i];
				// Each id string is looked up in bannerIdObjMap; index i here pairs with tab i+1.
				bannerIdObjs[i] = addressObj.bannerIdObjMap.get(bid);
			}
			
			webView.loadFullBanner(bannerIdObjs[0]);
		}
	}

	/**
	 * Renders one banner's URL at a time and sends in-page navigation out to GvUtils.openUrl,
	 * tagged with the banner id.
	 */
	class BannerIdWebView extends WebView {
		private static final String ENPERCENT = "&";
		private static final String KEY_BANNERID = "BANNER_ID=";
		
		private int idSize;
		private GvBannerId currentBannerIdObj;
		private StringBuffer sbuffer;
		private Context mContext;
		
		public BannerIdWebView(Context context) {
			super(context);
			mContext = context;
			
			// WebView 기본 설정
			this.getSettings().setJavaScriptEnabled(true); // JavaScript 사용여부
			this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			setWebViewClient();
			setBackgroundColor(Color.TRANSPARENT);
			// Gets the same addressId id as the outer frame and its banner views.
			this.setId(addressId);
		}
		
		/**
		 * Records the banner first, so the page callbacks count volume and impressions against the
		 * banner being shown.
		 */
		public void loadFullBanner(GvBannerId idObj) {
			currentBannerIdObj = idObj;
			this.loadUrl(currentBannerIdObj.url);
		}
		
		/**
		 * WebView client 설정
		 */
		boolean setWebViewClient() {
			// getParent() is cast to BannerIdFullBannerView in these callbacks because that panel
			// is the only place this WebView is added.
			this.setWebViewClient(new WebViewClient() {
				ProgressDialog dialog = new ProgressDialog(getContext());
				
				@Override
				public void onPageFinished(WebView view, String url) {
					((BannerIdFullBannerView)getParent()).hideProgress();
					buttonNewsCancel.setVisibility(View.VISIBLE);
					((BannerIdFullBannerView)getParent()).showNaviButton();
					
					currentBannerIdObj.decreaseVolumeCount();
					currentBannerIdObj.increaseImpression();
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					System.out.println("+-------------------------------");
					System.out.println("|\tonPageStarted" + "  url:" + "  " + url );	
					System.out.println("+-------------------------------");
					// The spinner shows at once. The close button and tabs are scheduled to appear
					// after 2000 ms, so they become usable even if onPageFinished never fires.
					if (dialog != null) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								buttonNewsCancel.setVisibility(View.VISIBLE);
								((BannerIdFullBannerView)getParent()).showNaviButton();
							}
				    	}, 2000);
						
						((BannerIdFullBannerView)getParent()).showProgress();
					}
				}
				
				// 웹뷰 에러 처리
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Any load error shows a short toast with the description and hides the whole
					// address view.
					Toast.makeText(mContext, "Oh no! "+ description, Toast.LENGTH_SHORT).show();
					hide();
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every navigation from the page is intercepted, and returning true keeps the
					// WebView on its current page. A URL containing "close-pass" closes the view
					// and forwards the URL as MSG_NEWS_CLICK_EVENT; any other URL opens through
					// GvUtils.openUrl and the view hides.
					if(url.contains("close-pass")) {
						hide();
						GvMessageManager.shared().sendMessage(GvMessageManager.MSG_NEWS_CLICK_EVENT, url, 0, 0);
					} else {
						// The buffer is reused and cleared on each call. For url "page?a=1" and
						// banner id 7 the result is "page?a=1&BANNER_ID=7&" followed by the
						// makeClickLogParam output.
						if(sbuffer == null) sbuffer = new StringBuffer();
						sbuffer.delete(0, sbuffer.length());
						
						sbuffer.append(url);
						sbuffer.append(ENPERCENT).append(KEY_BANNERID).append(currentBannerIdObj.bannerId);
						sbuffer.append(ENPERCENT).append(GvNewsDataManager.shared().makeClickLogParam());
						GvUtils.openUrl(getContext(), sbuffer.toString());
					}
					
					hide();
                    return true;
				}
			});

			// Progress updates are received and ignored; the spinner is driven by onPageStarted
			// and onPageFinished instead.
			this.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
				}
			});

			return true;
		}
	}
	
	/**
	 * A flipper page showing the banner's cached PNG at full width and ANI_HEIGHT dip tall; clicks
	 * open the banner's logUrl.
	 */
	class BannerIdView extends ImageButton {
		private GvBannerId bannerIdObj;
		
		public BannerIdView(Context context, GvBannerId idObj) {
			super(context);
			
			bannerIdObj = idObj;
			GvUtils.log("|======================");
			GvUtils.log("|BannerIdView !!!");
			GvUtils.log("|Banner Id: " 			+ bannerIdObj.bannerId);
			GvUtils.log("|priority: " 			+ bannerIdObj.priority);
			GvUtils.log("|displayVolume: " 		+ bannerIdObj.displayVolume);
			GvUtils.log("|pushResponseCode: " 	+ bannerIdObj.pushResponseCode);
			GvUtils.log("|logUrl: " 				+ bannerIdObj.logUrl);
			GvUtils.log("|Url: " 				+ bannerIdObj.url);
			GvUtils.log("|======================");
			
			// Png 파일 불러오기 및 레이어 속성 지정 
			Bitmap imgFile = GvNewsDataManager.shared().loadPngFile(bannerIdObj.bannerId);
	  		FrameLayout.LayoutParams param 
	  			= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
	  										getPxFromDip(ANI_HEIGHT));
	  		// In the bottom-up layout the image is aligned to the bottom, which is the edge that
	  		// slides into view.
	  		if(position == GvViewController.NEWS_POS_BOTTOMUP)
	  			param.gravity = Gravity.LEFT | Gravity.BOTTOM;
	  		
  			setId(addressId);
			setPadding(0, 0, 0, 0);
			setLayoutParams(param);
			setClickable(true);
			setScaleType(ScaleType.FIT_XY);
			setBackgroundColor(0x5500) ;
			setImageBitmap(imgFile);
			setLayoutParams(getLayoutParams());
			
	  		// 이미지가 없으면
	  		if(imgFile == null) {
	  			GvNews.readyToDisplay = false;
	  		} else {
	  			setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The log URL gets "?" and then the click parameters, then "&BANNER_ID=".
						// For logUrl "log" and id 12 the result is "log?<params>&BANNER_ID=12". A
						// null logUrl makes the click do nothing.
						StringBuffer urlbuf = new StringBuffer();
						String url = bannerIdObj.logUrl;
						if(url != null) {
							GvUtils.log("Banner Click : " + url);
							if(url.contains("close-pass")) {
								closeNewsBanner();
								GvMessageManager.shared().sendMessage(GvMessageManager.MSG_NEWS_CLICK_EVENT, url, 0, 0);
							} else {
								urlbuf.append(url).append("?");
								urlbuf.append(GvNewsDataManager.shared().makeClickLogParam());
								urlbuf.append("&").append("BANNER_ID=").append(bannerIdObj.bannerId);
								GvUtils.openUrl(getContext(), urlbuf.toString());
							}
						}
					}
				});
	  		}
		}
	}
	
	/**
	 * Snaps the strip closed by setting the margin directly, with no animation and no redisplay
	 * timer.
	 */
	public void closeNewsViewFrame() {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams paramsFrame = (FrameLayout.LayoutParams) getLayoutParams();
				if(position == GvViewController.NEWS_POS_BOTTOMUP){
					paramsFrame.bottomMargin = getPxFromDip(-ANI_HEIGHT);
				} else {
					paramsFrame.topMargin = getPxFromDip(-ANI_HEIGHT);
				}
				setLayoutParams(paramsFrame);
			}
		});
    }
    
    /**
     * Snaps the strip open without animation, flipping or volume counting.
     */
    public void openNewsViewFrame() {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams paramsFrame = (FrameLayout.LayoutParams) getLayoutParams();
				if(position == GvViewController.NEWS_POS_BOTTOMUP){
					paramsFrame.bottomMargin = 0;
				} else {
					paramsFrame.topMargin = 0;
				}
				setLayoutParams(paramsFrame);
			}
		});
    }
    
    public void show() {
	 	GvUtils.log("#######>>>> GvNewsFrame show() " + addressId);
        // needToDisplay is set before the ready check, so a pending redisplay timer sees the
        // request even when this call returns early.
        needToDisplay = true;
       
        if(GvNews.readyToDisplay == false) {
        	return;
        }
        
        GvUtils.log("#######>>>> GvNewsFrame show() VISIBLE");
        if(addressObj != null) {
        	addBannerIdViews();
     	   
        	// && binds tighter than ||, so the normal type is always made visible, while the full
        	// type needs isNetAvailable to return 0 or more.
        	if(bannerType == GvNews.NEWS_TYPE_NORMAL 
        			|| bannerType == GvNews.NEWS_TYPE_FULL 
        			&& GvUtils.isNetAvailable(mContext) >= 0) {
	    	   mHandler.post(new Runnable() {
					@Override
					public void run() {
						setVisibility(View.VISIBLE);
					}
	    	   });
        	}

        	// The flag is 1 after setBannerAddressData, or after a redisplay timer fired while the
        	// view was hidden. Resetting it to 0 makes the automatic open happen once per such
        	// event.
        	if(GvNewsDataManager.shared().loadIntData(addressId+"isNewNews") == 1) {
        		GvNewsDataManager.shared().saveIntData(addressId+"isNewNews", 0);
        		if(bannerType == GvNews.NEWS_TYPE_NORMAL) 
        			openNewsBanner();
        	}
        }
    }
    
    /**
     * Clears needToDisplay, so a pending redisplay timer saves the flag instead of reopening. The
     * timer itself is not cancelled here. The normal type also stops rotation and detaches the
     * flipper.
     */
    public void hide() {
    	needToDisplay = false;
    	if(bannerType == GvNews.NEWS_TYPE_NORMAL) {
    		flipper.stopFlipping();
    		removeBannerIdViews();
    	}
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				setVisibility(View.INVISIBLE);
			}
		});
	}
    
    /**
     * Moves only the normal type's tab; x is in dip.
     */
    public void changeButtonPosition(int x){
		FrameLayout.LayoutParams paramsaButton = (FrameLayout.LayoutParams) buttonNewsTxt.getLayoutParams();
		paramsaButton.leftMargin = getPxFromDip(x);
		buttonNewsTxt.setLayoutParams(paramsaButton);
	}
    
    /**
     * Setting the margin to 0 first and then starting an animation whose start offset is
     * off-screen makes the strip appear to slide in. This needs the BannerIdView children added by
     * addBannerIdViews.
     */
    private void openNewsBanner() {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				System.out.println("openNewsBanner");
				FrameLayout.LayoutParams paramsFrame = (FrameLayout.LayoutParams) getLayoutParams();
				if(position == GvViewController.NEWS_POS_BOTTOMUP){
					paramsFrame.bottomMargin = 0;
					setLayoutParams(paramsFrame);
					startAnimation(slideUp);
				} else {
					paramsFrame.topMargin = 0;
					setLayoutParams(paramsFrame);
					startAnimation(slideDown);
				}
				buttonNewsTxt.setVisibility(View.INVISIBLE);
				
				// 노출 횟수가 남은 첫 배너부터 표시
				firstIdx = 0;
				int idSize = bannerIds.length;
				for(int i = 0; i < idSize; i++) {
					if(((BannerIdView)flipper.getChildAt(i)).bannerIdObj.volumeCount != 0) {
						firstIdx = i;
						break;
					}
				}
				
				GvBannerId idObj = ((BannerIdView)flipper.getChildAt(firstIdx)).bannerIdObj;
				if(bannerType == GvNews.NEWS_TYPE_NORMAL) {
					flipper.setDisplayedChild(firstIdx);
					GvUtils.log("openNewsBanner");
					GvUtils.log("firstIdx = " + firstIdx);
					GvUtils.log("idSize = " + idSize);
					GvUtils.log("addressObj.autoRollingPeriod = " + addressObj.autoRollingPeriod);
					
					// Rotation starts only with more than one banner and a period of at least 5 s.
					// A period of 8 gives an 8000 ms flip interval; a period of 3 leaves the first
					// banner static. Opening also cancels any pending redisplay.
					if(idObj != null) idObj.decreaseVolumeCount();
					if(idSize > 1 && addressObj.autoRollingPeriod >= 5) {
						flipper.setFlipInterval(addressObj.autoRollingPeriod * 1000);
						flipper.startFlipping();
					}
					
					GvUtils.log("addressObj.autoRollingPeriod = " + addressObj.autoRollingPeriod);
					removeRedisplayTimer();
				}
			}
    	});
    }
    
    /**
     * Only starts the closing animation; its end listener sets the closed margin. The normal type
     * also stops rotation and arms the redisplay timer from addressObj.redisplayPeriod.
     */
    private void closeNewsBanner() { 
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams paramsFrame = (FrameLayout.LayoutParams) getLayoutParams();
				if(position == GvViewController.NEWS_POS_BOTTOMUP) {
					startAnimation(slideDown);
				} else {
					startAnimation(slideUp);
				}
				if(bannerType == GvNews.NEWS_TYPE_NORMAL) {
					flipper.stopFlipping();
					setRedisplayTimer(addressObj.redisplayPeriod);
				}
				System.out.println("closeNewsBanner");
			}
    	});
    }
   
    /**
     * Period is in seconds with a floor of 60: a value of 30 becomes 60 and posts at 60000 ms,
     * while 300 posts at 300000 ms.
     */
    private void setRedisplayTimer(int period) {
    	if (period < 60) {
    		period = 60;
        }
        if (timerExecute == null) {
        	timerExecute = new Runnable() {
                @Override
                public void run() {
                	// Reopens the strip if the view is still meant to be shown; otherwise it
                	// stores the flag so the next show() opens it.
                	if(needToDisplay == true) {
                		openNewsBanner();
                	} else {
						GvNewsDataManager.shared().saveIntData(addressId+"isNewNews", 1);
                	}
                }
            };
        }
        
        timer.postDelayed(timerExecute, period * 1000); 
    }
    
    private void removeRedisplayTimer() {
    	timer.removeCallbacks(timerExecute);
    }

    /**
     * Each banner id string is parsed with Integer.parseInt, so a non-numeric id throws
     * NumberFormatException. Only the array's length is read elsewhere.
     */
    public void setBannerAddressData(GvBannerAddress obj) {
        this.addressObj = obj;
        
        int idSize = this.addressObj.bannerIdString.length;
        bannerIds = new int[idSize];
        for(int i = 0; i < idSize; i++) {
        	bannerIds[i] = Integer.parseInt(addressObj.bannerIdString[i]);
        }
        GvUtils.log("+++++++++++++++++++++++++++++++++++++++++++++++");
        GvUtils.log("|GvNewsAddressView.setBannerAddressData");
        GvUtils.log("|addressId : " + addressId);
        GvUtils.log("+-------------------");
        // Marks the address as new, so the next show() of the normal type opens the strip once.
        GvNewsDataManager.shared().saveIntData(addressId+"isNewNews", 1);
    }
    
    public void removeBannerIdViews() {
		// This only detaches the flipper. addBannerIdViews replaces its BannerIdView children.
		removeView(flipper);
    }
    
    public void addBannerIdViews() {
    	int idSize = bannerIds.length;
    	
    	if(bannerType == GvNews.NEWS_TYPE_NORMAL) {
    		GvUtils.log("@@@@@@##### flipper.addView ==========================");
    		// an earlier show() left its banner views in the flipper
    		flipper.removeAllViews();
        	// Children are added in bannerIdString order, so flipper child i lines up with index i
        	// in openNewsBanner's search loop.
        	for(int i = 0; i < idSize; i++) {
        		GvUtils.log("@@@@@@ addressObj.bannerIdString[i]" + addressObj.bannerIdString[i] );
        		flipper.addView(new BannerIdView(getContext(), addressObj.bannerIdObjMap.get(addressObj.bannerIdString[i])));
        	}
        	GvUtils.log("@@@@@@##### flipper.addView End ==========================");
        	
        	// 배너뷰 추가
    		mHandler.post(new Runnable() {
    			@Override
    			public void run() {
    				// The id check keeps the flipper from being added twice across repeated show()
    				// calls. Bringing the close area to the front keeps it above the newly added
    				// flipper, so it still receives taps.
    				if(findViewById(FLIPPER_ID) == null)
    				addView(flipper);
    				buttonNewsCancel.bringToFront();
    			}
    		});
    	} else {
    		mHandler.post(new Runnable() {
    			@Override
				public void run() {
    				// The full type builds its tabs and loads the first banner page on the handler
    				// thread.
    				fullBanner.load();
    			}
    		});
    	}
    }
}
