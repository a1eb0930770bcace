/*
 * Binds a JSON array of tiles to a RecyclerView, where each item's "template" string picks both
 * the layout to inflate (getItemViewType) and the setup routine run on bind (onBindViewHolder).
 * Offer, coupon, campaign and banner taps, likes and dislikes go to RadarInteractionInterface,
 * with the tile JSON wrapped in the matching Cim adapter class. Like and dislike state is written
 * back into each item's "data" object, so rebinding a recycled holder restores it. A SHOW event is
 * tracked at most once per tracking context, and that set of contexts can be carried across
 * recreation through saveState and the constructor's Bundle.
 */
package com.mirinix.radar;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mirinix.radar.models.CimBannerAdapter;
import com.mirinix.radar.models.CimCampaignAdapter;
import com.mirinix.radar.models.CimCouponAdapter;
import com.mirinix.radar.models.CimOfferAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class TilesAdapter extends RecyclerView.Adapter<TilesAdapter.ViewHolder> {
  /**
   * Tile list read by position on every bind; the nested data objects are changed in place by the
   * like and dislike handlers.
   */
  private JSONArray mItems;
  Context mContext;
  /**
   * Display options passed to every ImageLoader call for offer, coupon and campaign images.
   */
  DisplayImageOptions mImageOptions;
  /**
   * Receives all taps, like and dislike signals, favorite count changes and SHOW tracking events.
   */
  RadarInteractionInterface mRadarInteractionInterface;
  /**
   * Order must match dislike_reason_1..4 in ViewHolder: index i of a tapped reason row names the
   * i-th reason here.
   */
  static ArrayList<String> mDislikeReasons = new ArrayList<>(Arrays.asList("brand", "category", "price", "other"));
  /**
   * Tracking contexts already reported as SHOW; checked before each report so scrolling back to a
   * tile does not send it again.
   */
  ArrayList<String> mTrackFilter = new ArrayList<>();

  // tile templates handled in onBindViewHolder
  private enum TemplateCase {
    feedback, reminderBanner, sectionHeader, offer, campaign, coupon
  }

  /**
   * A null Bundle, or one without a "track_filter" list, keeps the empty filter; otherwise the
   * restored list replaces it, so contexts seen before recreation are not tracked again.
   */
  public TilesAdapter(
    Context context,
    DisplayImageOptions imageOptions,
    RadarInteractionInterface radarInteractionInterface,
    JSONArray tilesData,
    Bundle savedInstanceState) {

    mContext = context;
    mRadarInteractionInterface = radarInteractionInterface;
    mItems = tilesData;
    mImageOptions = imageOptions;

    if (savedInstanceState != null) {
      ArrayList<String> tf = savedInstanceState.getStringArrayList("track_filter");

      if (tf != null) {
        mTrackFilter = tf;
      }
    }
  }

  /**
   * Stores the tracking filter under the same key the constructor reads; pass this Bundle back to
   * the constructor to restore it.
   */
  public void saveState(Bundle bundle) {
    bundle.putStringArrayList("track_filter", mTrackFilter);
  }

  /**
   * One holder type serves every tile layout, so each lookup returns null where the inflated
   * layout lacks that view; the text and image setup code null-checks views for this reason.
   */
  static class ViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public View mOfferTileFront;
    public View mOfferTileBack;
    public View mOfferTileConfirmation;
    public ImageView mOfferImageView;
    public TextView mOfferTitleTextView;
    public TextView mShopNameTextView;
    public TextView mOfferFromTextView;
    public TextView mOfferPriceTextView;
    public TextView mOfferDiscountTextView;
    public TextView mFeedbackSavingsTextView;
    public TextView mFeedbackValidityTextView;
    public ViewFlipper mViewFlipper;
    public ImageButton mLikeButton;
    public ImageView mLikeAnimationImage;
    public ImageButton mDislikeButton;
    public ViewGroup mDislikeViewCloseButton;
    public ArrayList<ViewGroup> mDislikeReason = new ArrayList<>();
    public ArrayList<CheckBox> mDislikeReasonCheckbox = new ArrayList<>();
    public TextView mDislikeReason2Text;
    public GifImageView mGifImageView;


    public ViewHolder(View itemView) {
      super(itemView);
      rootView = itemView;

      mOfferTileFront = itemView.findViewById(R.id.tile_front);
      mOfferTileBack = itemView.findViewById(R.id.tile_back);
      mOfferTileConfirmation = itemView.findViewById(R.id.tile_confirmation);
      mOfferImageView = (ImageView) itemView.findViewById(R.id.offer_image);
      mOfferTitleTextView = (TextView) itemView.findViewById(R.id.offer_title);
      mShopNameTextView = (TextView) itemView.findViewById(R.id.shop_name);
      mOfferFromTextView = (TextView) itemView.findViewById(R.id.offer_from);
      mOfferPriceTextView = (TextView) itemView.findViewById(R.id.offer_price);
      mOfferDiscountTextView = (TextView) itemView.findViewById(R.id.offer_discount);
      mFeedbackSavingsTextView = (TextView) itemView.findViewById(R.id.savings);
      mFeedbackValidityTextView = (TextView) itemView.findViewById(R.id.validity);
      mViewFlipper = (ViewFlipper) itemView.findViewById(R.id.viewflipper);
      mLikeButton = (ImageButton) itemView.findViewById(R.id.like_button);
      mLikeAnimationImage = (ImageView) itemView.findViewById(R.id.like_animation_image);
      mDislikeButton = (ImageButton) itemView.findViewById(R.id.dislike_button);
      mDislikeViewCloseButton = (ViewGroup) itemView.findViewById(R.id.dislike_close_button);
      // Rows and checkboxes are added in the same order, so index i pairs a reason row with its
      // checkbox and with entry i of mDislikeReasons.
      mDislikeReason.add((ViewGroup) itemView.findViewById(R.id.dislike_reason_1));
      mDislikeReason.add((ViewGroup) itemView.findViewById(R.id.dislike_reason_2));
      mDislikeReason.add((ViewGroup) itemView.findViewById(R.id.dislike_reason_3));
      mDislikeReason.add((ViewGroup) itemView.findViewById(R.id.dislike_reason_4));
      mDislikeReasonCheckbox.add((CheckBox) itemView.findViewById(R.id.reasonCheckBox1));
      mDislikeReasonCheckbox.add((CheckBox) itemView.findViewById(R.id.reasonCheckBox2));
      mDislikeReasonCheckbox.add((CheckBox) itemView.findViewById(R.id.reasonCheckBox3));
      mDislikeReasonCheckbox.add((CheckBox) itemView.findViewById(R.id.reasonCheckBox4));
      mDislikeReason2Text = (TextView) itemView.findViewById(R.id.dislike_reason_2_text);
      mGifImageView = (GifImageView) itemView.findViewById(R.id.gif_view);
    }
  }

  /**
   * The view type is the layout resource id returned by getItemViewType and is inflated directly;
   * attachToRoot is false because RecyclerView attaches the view itself.
   */
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int layout) {
    LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = layoutInflater.inflate(layout, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder viewHolder, final int position) {
    // optJSONObject yields null for an out-of-range index or a non-object entry; such a holder is
    // left as inflated.
    JSONObject item = mItems.optJSONObject(position);

    if (item != null) {
      // A missing template becomes the empty string, which matches no case below.
      String template = item.optString("template", "");
      final JSONObject item_data = item.optJSONObject("data");
      String trackingContext = item.optString("tracking_context");

      // An empty tracking context sends nothing; two tiles sharing context "x" trigger one SHOW
      // event in total, from whichever binds first.
      if (trackingContext.length() > 0 && !mTrackFilter.contains(trackingContext)) {
        mRadarInteractionInterface.trackEvent(trackingContext, "SHOW", null, null, null, false);
        mTrackFilter.add(trackingContext);
      }

      // Without a data object nothing is bound, not even tiles such as reminderBanner whose setup
      // reads only the whole item.
      if (item_data != null) {
        TemplateCase templateCase;

        // Unknown templates map to null and leave the holder unbound; "emptyOffer" has its own
        // layout in getItemViewType but no case here, so it shows only what that layout holds.
        switch (template) {
          case "feedback":
            templateCase = TemplateCase.feedback;
            break;
          case "reminderBanner":
            templateCase = TemplateCase.reminderBanner;
            break;
          case "sectionHeader":
            templateCase = TemplateCase.sectionHeader;
            break;
          case "offer":
            templateCase = TemplateCase.offer;
            break;
          case "campaign":
            templateCase = TemplateCase.campaign;
            break;
          case "coupon":
            templateCase = TemplateCase.coupon;
            break;
          default:
            templateCase = null;
        }

        if (templateCase != null) {
          // Feedback tiles and section headers get just the data object; the other setups take the
          // whole item because they read "template" or pass the full tile to the interaction
          // interface.
          switch (templateCase) {
            case feedback:
              setupFeedbackTile(viewHolder, item_data);
              break;

            case reminderBanner:
              setupReminderBanner(viewHolder, position, item);
              break;

            case sectionHeader:
              showOrHideTextView(viewHolder.mOfferTitleTextView, item_data.optString("title"));
              break;

            case offer:
              setupOfferTile(viewHolder, position, item);
              break;

            case campaign:
              setupCampaignTile(viewHolder, position, item);
              break;

            case coupon:
              setupCouponTile(viewHolder, position, item);
              break;
          }
        }
      }
    }

  }

  private void setupFeedbackTile(ViewHolder viewHolder, JSONObject item_data) {
    // Savings are in cents; a missing value counts as 0 and shows the disabled panel instead.
    int savings = item_data.optInt("savings");
    //handle savings=0 case
    if (savings > 0) {
      viewHolder.rootView.findViewById(R.id.feedback_savings).setVisibility(View.VISIBLE);
      viewHolder.rootView.findViewById(R.id.feedback_disabled).setVisibility(View.INVISIBLE);

      // German formatting with exactly two decimals, so savings 1234 give 12,34 and 5 give 0,05.
      NumberFormat formatter = DecimalFormat.getInstance(Locale.GERMAN);
      formatter.setMaximumFractionDigits(2);
      formatter.setMinimumFractionDigits(2);
      String savingsString = formatter.format(savings / 100f);
      showOrHideTextView(viewHolder.mFeedbackSavingsTextView, savingsString);

      // A missing or non-numeric value gives -1, and it or 0 hides the validity line; the text
      // uses the raw string of the same key, so 3 gives NOCH 3 TAGE GÜLTIG and 1 gives NOCH 1 TAG
      // GÜLTIG.
      int validity = item_data.optInt("savings_expire", -1);

      String validityString = "";

      if (validity > 0) {
        validityString = "NOCH " + item_data.optString("savings_expire");
        validityString += (validity > 1 ? " TAGE GÜLTIG" : " TAG GÜLTIG");
      }
      showOrHideTextView(viewHolder.mFeedbackValidityTextView, validityString);
    } else {
      viewHolder.rootView.findViewById(R.id.feedback_disabled).setVisibility(View.VISIBLE);
      viewHolder.rootView.findViewById(R.id.feedback_savings).setVisibility(View.INVISIBLE);
    }
  }

  /**
   * A tap anywhere on the banner reports the whole tile, wrapped in CimBannerAdapter.
   */
  private void setupReminderBanner(ViewHolder viewHolder, int tileIndex, JSONObject tile) {
    final int tmpPos = tileIndex;
    final JSONObject tmpTile = tile;
    viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Bundle data = new Bundle();
        data.putInt("index", tmpPos);
        mRadarInteractionInterface.didPressBannerTile(new CimBannerAdapter(tmpTile));
      }
    });
  }

  /**
   * Fills the front of an offer tile, then wires the like, dislike and flip controls; item_data is
   * non-null here because onBindViewHolder checked it.
   */
  private void setupOfferTile(ViewHolder viewHolder, final int position, final JSONObject item) {
    final JSONObject item_data = item.optJSONObject("data");
    setupOfferImage(viewHolder, item_data.optString("image"), item_data.optBoolean("is_ugc_image"));

    showOrHideTextView(viewHolder.mOfferTitleTextView, item_data.optString("title"));
    showOrHideTextView(viewHolder.mShopNameTextView, getShopName(item_data));
    // Rendered as HTML because getOfferPrice wraps the cents in superscript markup.
    showOrHideTextView(viewHolder.mOfferPriceTextView, getOfferPrice(item_data), true);
    // Set on every bind because coupon tiles reuse this view with a blue background.
    viewHolder.mOfferPriceTextView.setBackgroundColor(mContext.getResources().getColor(R.color.price_red));
    showOrHideTextView(viewHolder.mOfferDiscountTextView, getOfferDiscount(item_data));
    showOrHideTextView(viewHolder.mOfferFromTextView, getOfferValidString(item_data));
    setupButtons(viewHolder, position, item, item_data);
  }

  /**
   * Campaign tiles show only an image: scale type, background and picture come from data, and any
   * tap on the tile reports the whole item.
   */
  private void setupCampaignTile(ViewHolder viewHolder, final int position, final JSONObject item) {
    final JSONObject item_data = item.optJSONObject("data");
    String campaignImage = item_data.optString("image");
    ImageView campaignImageView = viewHolder.mOfferImageView;

    if (campaignImageView != null) {
      campaignImageView.setImageDrawable(null);
      // A non-empty scale_type is looked up by ImageView.ScaleType constant name, such as FIT_XY.
      String scaleTypeString = item_data.optString("scale_type");

      if (scaleTypeString.length() > 0) {
        ImageView.ScaleType scaleTypeValue = ImageView.ScaleType.valueOf(scaleTypeString);

        if (scaleTypeValue != null) {
          campaignImageView.setScaleType(scaleTypeValue);
        }
      } else {
        // Resets to the layout's scale type so a recycled holder does not keep another campaign's.
        campaignImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
      String bgColor = item_data.optString("background_color");

      // Accepts the formats of Color.parseColor, such as #RRGGBB; an empty value resets to white
      // so a recycled holder drops a previous campaign's color.
      if (bgColor.length() > 0) {
        int color = Color.parseColor(bgColor);
        campaignImageView.setBackgroundColor(color);
      } else {
        campaignImageView.setBackgroundColor(Color.WHITE);
      }
      // The drawable was cleared above, so with no image URL the view shows only the background
      // color.
      if (campaignImage.length() > 0) {
        ImageLoader.getInstance().displayImage(campaignImage, campaignImageView, mImageOptions);
      }
    }
    viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendClickCampaignSignal(item);
      }
    });
  }

  private void setupCouponTile(ViewHolder viewHolder, final int position, final JSONObject item) {
    final JSONObject item_data = item.optJSONObject("data");
    // Coupons always use the full-bleed image style: center crop, no padding, separator hidden.
    setupOfferImage(viewHolder, item_data.optString("image"), true);

    showOrHideTextView(viewHolder.mOfferTitleTextView, item_data.optString("title"));
    showOrHideTextView(viewHolder.mShopNameTextView, "Kassenbon Coupon");
    // The price slot shows the coupon's discount text as plain text, not HTML.
    showOrHideTextView(viewHolder.mOfferPriceTextView, item_data.optString("discount"));
    viewHolder.mOfferPriceTextView.setBackgroundColor(mContext.getResources().getColor(R.color.price_discount_blue));
    // Hidden here because a recycled offer holder may have left them visible.
    viewHolder.mOfferDiscountTextView.setVisibility(View.INVISIBLE);
    viewHolder.mOfferFromTextView.setVisibility(View.INVISIBLE);
    setupButtons(viewHolder, position, item, item_data);
  }


  /**
   * Runs on every bind, so it restores the flipper side and like state from item_data, resets all
   * checkboxes, then replaces every listener with closures over this item. Child 0 of the flipper
   * is the front; dislike moves to the next child, a tapped reason moves on once more to child 2,
   * the side restored for deleted items, and the close button moves back.
   */
  private void setupButtons(final ViewHolder viewHolder, final int position,
                            final JSONObject item, final JSONObject item_data) {
    // The second reason row names the category, matching "category" at index 1 of mDislikeReasons.
    viewHolder.mDislikeReason2Text.setText("Mag kein(e) " + item_data.optString("category_name"));

    final ViewFlipper fViewFlipper = viewHolder.mViewFlipper;

    final String template = item.optString("template");
    final boolean isOfferTile = "offer".equals(template);
    final boolean isCouponTile = "coupon".equals(template);

    // reset the animations before restoring the displayed child
    fViewFlipper.setInAnimation(null);
    fViewFlipper.setOutAnimation(null);

    // Deleted tiles reopen on child 2 and all others on the front, whatever side this recycled
    // holder last showed.
    if (item_data.optBoolean("deleted", false)) {
      fViewFlipper.setDisplayedChild(2);
    } else {
      fViewFlipper.setDisplayedChild(0);
    }

    viewHolder.mLikeButton.setSelected(item_data.optBoolean("liked", false));

    // A tap on the front opens the offer or the coupon, depending on the template.
    fViewFlipper.getChildAt(0).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isOfferTile) {
          sendClickOfferSignal(item);

        } else if (isCouponTile) {
          handleCouponTilePress(item);
        }
      }
    });

    viewHolder.mLikeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Reads the stored flag, not the button state, so the toggle follows item_data even after
        // rebinding.
        if (!item_data.optBoolean("liked", false)) {

          // The overlay image is visible only while the animation runs.
          Animation likeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.like);

          likeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
              viewHolder.mLikeAnimationImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              viewHolder.mLikeAnimationImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
          });

          viewHolder.mLikeAnimationImage.startAnimation(likeAnimation);
          viewHolder.mLikeButton.setSelected(true);

          try {
            item_data.put("liked", true);
          } catch (JSONException e) {
            e.printStackTrace();
          }

          // Reports the like and raises the favorite count by one; the unlike branch below reports
          // and lowers it by one.
          sendLikeSignal(item, true);

        } else {
          sendLikeSignal(item, false);
          viewHolder.mLikeButton.setSelected(false);

          try {
            item_data.put("liked", false);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    });

    viewHolder.mDislikeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        flipTileForwards(fViewFlipper);
        // The flag is read before being cleared below, so the favorite count drops by one only
        // when a liked tile is disliked.
        sendDislikeSignal(item, item_data.optBoolean("liked", false));
        viewHolder.mLikeButton.setSelected(false);

        try {
          item_data.put("liked", false);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });

    viewHolder.mDislikeViewCloseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Reports the cancel and flips back one child, to the front when opened from the dislike
        // side.
        sendCancelDislikeSignal(item);
        flipTileBackwards(fViewFlipper);
      }
    });

    // The index is copied into a final local for the listener; the same listener goes on the row
    // and on its checkbox, so either tap behaves alike.
    for (int i = 0; i < viewHolder.mDislikeReason.size(); i++) {
      final int fIndex = i;

      View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          viewHolder.mDislikeReasonCheckbox.get(fIndex).setChecked(true);
          flipTileForwards(fViewFlipper);

          // Clearing liked and setting deleted here makes a later bind reopen this tile on its
          // deleted side.
          try {
            item_data.put("liked", false);
            item_data.put("deleted", true);
          } catch (JSONException e) {
            e.printStackTrace();
          }

          // The reason goes out as its index, 0 to 3, in mDislikeReasons order.
          sendDislikeReasonSignal(item, fIndex);
        }
      };

      viewHolder.mDislikeReason.get(fIndex).setOnClickListener(listener);
      viewHolder.mDislikeReasonCheckbox.get(fIndex).setOnClickListener(listener);
      // Cleared on every bind because holders are recycled between tiles.
      viewHolder.mDislikeReasonCheckbox.get(fIndex).setChecked(false);
    }
  }

  /**
   * Both directions use the same in and out animation pair; ViewFlipper's showNext and
   * showPrevious wrap around at the ends of its children.
   */
  private void flipTileForwards(ViewFlipper fViewFlipper) {
    // start flip animation
    fViewFlipper.setInAnimation(mContext, R.anim.flip_card_1_in);
    fViewFlipper.setOutAnimation(mContext, R.anim.flip_card_1_out);
    fViewFlipper.showNext();
  }

  private void flipTileBackwards(ViewFlipper fViewFlipper) {
    // start flip animation
    fViewFlipper.setInAnimation(mContext, R.anim.flip_card_1_in);
    fViewFlipper.setOutAnimation(mContext, R.anim.flip_card_1_out);
    fViewFlipper.showPrevious();
  }


  /**
   * Each callback wraps the raw tile JSON in a new Cim adapter object for the interface.
   */
  private void handleCouponTilePress(JSONObject tile) {
    mRadarInteractionInterface.didPressCouponTile(new CimCouponAdapter(tile));
  }

  private void sendClickOfferSignal(JSONObject tile) {
    mRadarInteractionInterface.didPressOfferTile(new CimOfferAdapter(tile));
  }

  private void sendClickCampaignSignal(JSONObject tile) {
    mRadarInteractionInterface.didPressCampaignTile(new CimCampaignAdapter(tile));
  }

  private void sendCancelDislikeSignal(JSONObject tile) {
    mRadarInteractionInterface.didCancelOfferDislike(new CimOfferAdapter(tile));
  }

  /**
   * Always reports the dislike; the favorite count changes only when the tile had been liked, so
   * disliking a liked tile sends the dislike and then -1.
   */
  private void sendDislikeSignal(JSONObject tile, boolean wasPreviouslyLiked) {
    mRadarInteractionInterface.didPressOfferDislike(new CimOfferAdapter(tile));

    if (wasPreviouslyLiked) {
      mRadarInteractionInterface.incrementFavoriteCount(-1);
    }
  }

  /**
   * isActive true adds one favorite and false removes one; callers pass the toggle's new state.
   */
  private void sendLikeSignal(JSONObject tile, boolean isActive) {
    mRadarInteractionInterface.didPressOfferLike(new CimOfferAdapter(tile), isActive);
    mRadarInteractionInterface.incrementFavoriteCount(isActive ? 1 : -1);
  }

  private void sendDislikeReasonSignal(JSONObject tile, int reason) {
    mRadarInteractionInterface.didPressOfferDislikeReason(new CimOfferAdapter(tile), reason);
  }

  /**
   * Returns the reason name for an index, or null outside 0 to 3.
   */
  private String getDislikeReasonForIndex(int index) {
    String ret = null;

    if (index >= 0 && index < mDislikeReasons.size()) {
      ret = mDislikeReasons.get(index);
    }

    return ret;
  }

  /**
   * The returned layout resource id doubles as the view type that onCreateViewHolder inflates.
   * Missing items, unknown templates and "coupon" all fall to the default offer tile layout, so
   * coupons bind against the offer views.
   */
  @Override
  public int getItemViewType(int i) {
    int itemLayoutId = R.layout.item_offer_tile;
    JSONObject item = mItems.optJSONObject(i);
    String template = item != null ? item.optString("template") : "";

    switch (template) {
      case "sectionHeader":
        itemLayoutId = R.layout.item_section_header;
        break;
      case "feedback":
        itemLayoutId = R.layout.item_feedback;
        break;
      case "offer":
        itemLayoutId = R.layout.item_offer_tile;
        break;
      case "emptyOffer":
        itemLayoutId = R.layout.item_empty_offer_tile;
        break;
      case "reminderBanner":
        itemLayoutId = R.layout.item_reminder_banner;
        break;
      case "campaign":
        itemLayoutId = R.layout.item_campaign;
        break;
      default:
        itemLayoutId = R.layout.item_offer_tile;
    }

    return itemLayoutId;
  }

  @Override
  public int getItemCount() {
    return mItems.length();
  }

  /**
   * The old drawable is cleared first so a recycled holder does not show another tile's image
   * while the new one loads.
   */
  private void setupOfferImage(ViewHolder viewHolder, String imageUrl, boolean isUgcImage) {
    ImageView offerImageView = viewHolder.mOfferImageView;
    View separator = viewHolder.rootView.findViewById(R.id.separator);

    if (offerImageView != null) {
      offerImageView.setImageDrawable(null);

      if (imageUrl != null && imageUrl.length() > 0) {
        // 10dp converted to pixels, so density 2.0 gives 20 px; only non-UGC images get this
        // padding and the visible separator.
        float pixels = 10 * mContext.getResources().getDisplayMetrics().density;
        final int paddingInPx = (int) (pixels);

        if (isUgcImage) {
          offerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
          offerImageView.setPadding(0, 0, 0, 0);
          separator.setVisibility(View.INVISIBLE);

        } else {
          offerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
          offerImageView.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
          separator.setVisibility(View.VISIBLE);
        }
        ImageLoader.getInstance().displayImage(imageUrl, offerImageView, mImageOptions);
      }
    }
  }

  private void showOrHideTextView(TextView textView, String text) {
    showOrHideTextView(textView, text, false);
  }

  /**
   * Null or empty text hides the view as INVISIBLE, so it keeps its space in the layout; a null
   * view, absent from the layout, is skipped.
   */
  private void showOrHideTextView(TextView textView, String text, boolean renderAsHtml) {
    if (textView != null) {
      if (text != null && text.length() > 0) {
        textView.setText(renderAsHtml ? Html.fromHtml(text) : text);
        textView.setVisibility(View.VISIBLE);
      } else {
        textView.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * A missing shop object or name gives an empty string, which hides the shop line.
   */
  private String getShopName(JSONObject item_data) {
    String ret = "";
    JSONObject shop = item_data.optJSONObject("shop");
    if (shop != null) {
      ret = shop.optString("name", "");
    }
    return ret;
  }

  /**
   * Converts cents to a German price string, then turns the last separator and its digits into
   * superscript: 1999 gives 19,99 and then 19,<sup><small><small>99</small></small></sup>. A
   * missing price (-1) gives an empty string, and 0 gives 0,00.
   */
  private String getOfferPrice(JSONObject item_data) {
    String ret = "";
    int price = item_data.optInt("offer_price", -1);

    if (price >= 0) {
      NumberFormat formatter = DecimalFormat.getInstance(Locale.GERMAN);
      formatter.setMaximumFractionDigits(2);
      formatter.setMinimumFractionDigits(2);

      ret += formatter.format(price / 100f);
      ret = ret.replaceFirst("[,.]([0-9]+)$", ",<sup><small><small>$1</small></small></sup>");
    }
    return ret;
  }

  /**
   * Percent saved, truncated toward zero: original 300 and offer 200 give 33.33, shown as -33%.
   * Missing prices, an original of 0, or an offer not below the original give no text.
   */
  private String getOfferDiscount(JSONObject item_data) {
    String ret = "";
    int offer_price = item_data.optInt("offer_price", -1);
    int original_price = item_data.optInt("original_price", -1);
    int discount_percentage = 0;

    if (offer_price >= 0 && original_price > 0) {
      discount_percentage = (int) (((float) original_price - offer_price) / original_price * 100f);
    }

    if (discount_percentage > 0) {
      ret += "-" + discount_percentage + "%";
    }

    return ret;
  }

  private String getOfferValidString(JSONObject item_data) {
    String ret = "";
    String validFrom = item_data.optString("valid_from", "");
    String validTo = item_data.optString("valid_to", "");

    // One parser serves both dates; a value it cannot parse is logged and then ignored.
    DateFormat df = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss.SSSzzzzzz");

    if (validFrom.length() > 0) {
      Date fromDate = null;
      try {
        fromDate = df.parse(validFrom);
      } catch (ParseException pe) {
        pe.printStackTrace();
      }

      // A start text, Ab followed by day and month, appears only for offers not yet valid.
      if (fromDate != null && fromDate.after(new Date())) {
        ret = new SimpleDateFormat("'Ab 'dd.MM.").format(fromDate);
      }
    }

    if (validTo.length() > 0) {
      Date toDate = null;
      try {
        toDate = df.parse(validTo);
      } catch (ParseException pe) {
        pe.printStackTrace();
      }

      // Checked after the start date, so an expired offer shows the expired string even if a start
      // text was set.
      if (toDate != null && toDate.before(new Date())) {
        ret = mContext.getString(R.string.expired);
      }
    }

    return ret;
  }
}
