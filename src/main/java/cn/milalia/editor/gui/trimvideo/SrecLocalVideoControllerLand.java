/*
 * Builds, entirely in code, a landscape overlay for playing and trimming a local video, with a
 * back title bar, a trim time bar, a bottom bar with OK and share buttons, a share panel and a
 * dismiss mask. Each constructor calls initViews, which creates the children in a fixed order.
 * That order matters because later children use RelativeLayout rules that point at earlier ones,
 * such as titleBar's id and bottomBar's id, and because children added later are drawn above
 * earlier ones. The public fields expose the created views so outside code can fill in times,
 * thumbnail and text. Click listeners set on shareButton and okButton are kept in private fields
 * and forwarded by wrapper listeners.
 */
package cn.milalia.editor.gui.trimvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.milalia.core.gui.DimenHelper;
import cn.milalia.editor.gui.layouts.SrecTwoHeadedSeekBar;

import com.mob.tools.gui.AsyncImageView;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.ResHelper;

/**
 * 本地视频播放控制器 - 横屏
 */
public class SrecLocalVideoControllerLand extends RelativeLayout {

    /**
     * Counter shared by every instance in the process. Each view that needs an id pre-increments
     * it, so the first id given out is 1001 and the next are 1002, 1003 and so on. Ids go on
     * rising across instances, so views within one controller never share an id.
     */
    private static int ID = 1000;

    /** 暂停时中间的播放图标 */
    public View pauseIcon;
    /** 顶部标题栏 */
    public LinearLayout titleBar;
    /** 裁剪时间条 */
    public SrecTwoHeadedSeekBar trimSeekBar;
    /** 开始时间 */
    public TextView startTime;
    /** 开始时间提示 */
    public TextView startTimeTip;
    /** 结束时间 */
    public TextView endTime;
    /** 结束时间提示 */
    public TextView endTimeTip;
    /** 分享视频缩略图 */
    public AsyncImageView thumbnailImage;
    /** 视频描述 */
    public EditText titleInput;
    /**
     * Label placed under titleInput in the same vertical column; no text is set on it here.
     */
    public TextView titleHint;
    /** 分享输入区域布局 */
    public LinearLayout shareContainer;
    /** 编辑分享内容布局 */
    public LinearLayout editShareContainer;
    /** 分享按钮 */
    public LinearLayout shareButton;
    /** 确定按钮 */
    public LinearLayout okButton;

    public TextView[] labels;
    /**
     * Full-width view added last, so it is drawn above the other children; a click on it calls
     * hidePanels. It starts INVISIBLE, and an INVISIBLE view gets no touch events, so it does not
     * block the controls until it is made visible.
     */
    public View maskView;
    /**
     * None of the three panels is created in this class; hidePanels checks each one for null, so
     * any of them may stay unset.
     */
    public ScrollView scrollPanelOne;
    public ScrollView scrollPanelTwo;
    public ScrollView scrollPanelThree;
    public LinearLayout extraContainer;

    /**
     * Listener handed to shareButton.setOnClickListener; the wrapper installed there reads this
     * field at click time.
     */
    private OnClickListener shareClickListener;
    private OnClickListener okClickListener;
    /**
     * Empty, INVISIBLE text placed after the OK label; as INVISIBLE it still takes part in layout,
     * so its 15dp left margin is kept.
     */
    private TextView okBadge;
    /**
     * Loaded once from the "srec_uploading" string resource in initBottomBar; getText keeps any
     * styling in the resource.
     */
    private CharSequence uploadingText;

    /**
     * All three constructors call initViews, so the child views exist whether the controller is
     * created in code or inflated with attributes.
     */
    public SrecLocalVideoControllerLand(Context context) {
        super(context);
        initViews(context);
    }

    public SrecLocalVideoControllerLand(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SrecLocalVideoControllerLand(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * 初始化View
     * @param context
     */
    private void initViews(Context context) {
        // Square of 99dp centred in the controller and added first, so every later child is drawn
        // on top of it.
        pauseIcon = new View(context);
        int iconSize = DimenHelper.toPx(99);
        LayoutParams pauseIconParams = new LayoutParams(iconSize, iconSize);
        pauseIconParams.addRule(CENTER_IN_PARENT);
        pauseIcon.setBackgroundResource(ResHelper.getBitmapRes(context, "srec_pause_video_icon_base"));
        addView(pauseIcon, pauseIconParams);

        // titleBar must exist before initTimeBar and initShareInput, which use titleBar.getId() in
        // their layout rules; initBottomBar creates bottomBar before the buttons that align to it.
        initTitleBar(context);
        initTimeBar(context);
        initBottomBar(context);
        initShareInput(context);

        maskView = new View(context);
        LayoutParams maskViewParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        addView(maskView,maskViewParams);
        maskView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanels();
            }
        });
        maskView.setVisibility(INVISIBLE);

    }
    
    /**
     * Hides the mask and whichever scroll panels have been assigned. INVISIBLE keeps their layout
     * space, so hiding them does not move other children. Nothing here makes them visible again.
     */
    public void hidePanels(){
        maskView.setVisibility(INVISIBLE);
        if(scrollPanelOne!=null)
            scrollPanelOne.setVisibility(INVISIBLE);
        if(scrollPanelThree!=null)
            scrollPanelThree.setVisibility(INVISIBLE);
        if(scrollPanelTwo!=null)
            scrollPanelTwo.setVisibility(INVISIBLE);
    }

    /**
     * 初始化顶部标题栏
     */
    private void initTitleBar(Context context) {
        // Pinned to the top left with its own id, which initTimeBar and initShareInput use as an
        // anchor.
        titleBar = new LinearLayout(context);
        titleBar.setId(++ID);
        // Semi-transparent black, with alpha 0x82 over an RGB of zero; the time bar, bottom bar
        // and share panel use the same value.
        titleBar.setBackgroundColor(0x82000000);
        int space = DimenHelper.toPx(10);
        int paddingH = DimenHelper.toPx(23);
        titleBar.setPadding(paddingH, space, paddingH, space);
        LayoutParams titleBarLp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        titleBarLp.addRule(ALIGN_PARENT_LEFT);
        titleBarLp.addRule(ALIGN_PARENT_TOP);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        addView(titleBar, titleBarLp);

        // 后退三角形
        View back = new View(context);
        int backIconSize = DimenHelper.toPx(21);
        // If loading or scaling the bitmap throws, including an OutOfMemoryError, the back icon is
        // left out and only the text is shown. The icon is scaled to 21dp high, and its width
        // comes from the scaled bitmap, so the aspect ratio is kept.
        try {
            Bitmap backBitmap = BitmapHelper.scaleBitmapByHeight(context,
                    ResHelper.getBitmapRes(context, "srec_title_back_base"),
                    backIconSize);
            // View.setBackground only exists from API 16; older versions fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                back.setBackground(new BitmapDrawable(getResources(), backBitmap));
            } else {
                back.setBackgroundDrawable(new BitmapDrawable(getResources(), backBitmap));
            }
            LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(backBitmap.getWidth(), backBitmap.getHeight());
            backParams.rightMargin = DimenHelper.toPx(8);
            titleBar.addView(back, backParams);
        } catch (Throwable t) {
        }

        // 后退文字
        TextView backText = new TextView(context);
        LinearLayout.LayoutParams backTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        // Text size in pixels equals the icon height (21dp), so the label matches the arrow.
        backText.setTextSize(TypedValue.COMPLEX_UNIT_PX, backIconSize);
        backText.setText(ResHelper.getStringRes(context, "srec_back"));
        backText.setTextColor(Color.WHITE);
        titleBar.addView(backText, backTextParams);
    }

    /**
     * 时间条
     * @param context
     */
    private void initTimeBar(Context context) {
        // timeLayout starts to the right of titleBar and ends at the parent's right edge. With
        // both ALIGN_TOP and ALIGN_BOTTOM set to titleBar, its top and bottom edges are fixed, so
        // it takes the title bar's height whatever its MATCH_PARENT height says.
        LinearLayout timeLayout = new LinearLayout(context);
        timeLayout.setId(++ID);
        timeLayout.setBackgroundColor(0x82000000);
        timeLayout.setPadding(0, 0, DimenHelper.toPx(21), 0);
        LayoutParams timeLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        timeLayoutParams.addRule(ALIGN_BOTTOM, titleBar.getId());
        timeLayoutParams.addRule(ALIGN_TOP, titleBar.getId());
        timeLayoutParams.addRule(RIGHT_OF, titleBar.getId());
        timeLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        timeLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(timeLayout, timeLayoutParams);

        //起始时间
        LinearLayout timeLayoutLeft = new LinearLayout(context);
        timeLayoutLeft.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams timeLayoutLeftParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timeLayoutLeftParams.gravity = Gravity.CENTER_VERTICAL;
        timeLayout.addView(timeLayoutLeft,timeLayoutLeftParams);

        // The start column stacks startTime above startTimeTip, both 12dp and starting at "00:00";
        // the end column below repeats this layout.
        startTime = new TextView(context);
        LinearLayout.LayoutParams startTimeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        startTimeParams.gravity = Gravity.CENTER_HORIZONTAL;
        int timeLabelSize = DimenHelper.toPx(12);
        startTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeLabelSize);
        startTime.setText("00:00");
        startTime.setTextColor(Color.WHITE);
        startTime.setGravity(Gravity.BOTTOM);
        timeLayoutLeft.addView(startTime, startTimeParams);

        startTimeTip = new TextView(context);
        LinearLayout.LayoutParams startTimeTipParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        startTimeTipParams.gravity = Gravity.CENTER_HORIZONTAL;
        startTimeTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeLabelSize);
        startTimeTip.setText("00:00");
        startTimeTip.setTextColor(Color.WHITE);
        startTimeTip.setGravity(Gravity.TOP);
        timeLayoutLeft.addView(startTimeTip, startTimeTipParams);

        //水平seekBar
        int barHeight = DimenHelper.toPx(21);
        // WRAP_CONTENT width with weight 1 gives the seek bar all the horizontal space left after
        // the two time columns and its 8dp side margins. Its height is fixed at 21dp.
        trimSeekBar = new SrecTwoHeadedSeekBar(context);
        LinearLayout.LayoutParams twoHeadSeekBarParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, barHeight);
        twoHeadSeekBarParams.gravity = Gravity.CENTER_VERTICAL;
        twoHeadSeekBarParams.weight = 1;
        twoHeadSeekBarParams.leftMargin = twoHeadSeekBarParams.rightMargin = DimenHelper.toPx(8);
        timeLayout.addView(trimSeekBar, twoHeadSeekBarParams);

        //结束时间
        LinearLayout timeLayoutRight = new LinearLayout(context);
        timeLayoutRight.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams timeLayoutRightParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timeLayoutRightParams.gravity = Gravity.CENTER_VERTICAL;
        timeLayout.addView(timeLayoutRight,timeLayoutRightParams);

        endTime = new TextView(context);
        LinearLayout.LayoutParams endTimeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        endTimeParams.gravity = Gravity.CENTER_HORIZONTAL;
        endTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeLabelSize);
        endTime.setText("00:00");
        endTime.setTextColor(Color.WHITE);
        endTime.setGravity(Gravity.BOTTOM);
        timeLayoutRight.addView(endTime,endTimeParams);

        endTimeTip = new TextView(context);
        LinearLayout.LayoutParams endTimeTipParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        endTimeTipParams.gravity = Gravity.CENTER_HORIZONTAL;
        endTimeTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeLabelSize);
        endTimeTip.setText("00:00");
        endTimeTip.setTextColor(Color.WHITE);
        endTimeTip.setGravity(Gravity.TOP);
        timeLayoutRight.addView(endTimeTip,endTimeTipParams);
    }

    /**
     * 底部控制面板 shareButton, okButton
     */
    private void initBottomBar(Context context) {
        // A plain View cannot hold children, so the 56dp bar at the bottom only provides the
        // background. The OK and share buttons are siblings that align their top and bottom to its
        // id.
        View bottomBar = new View(context);
        bottomBar.setId(++ID);
        bottomBar.setBackgroundColor(0x82000000);
        int height = DimenHelper.toPx(56);
        LayoutParams bottomBarParams = new LayoutParams(LayoutParams.WRAP_CONTENT,height);
        bottomBarParams.addRule(ALIGN_PARENT_LEFT);
        bottomBarParams.addRule(ALIGN_PARENT_RIGHT);
        bottomBarParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(bottomBar, bottomBarParams);
        
        // 分享按钮
        initShareButton(context, bottomBar);
        // okButton
        initOkButton(context, bottomBar);
        // Uses getContext(), which is the same context the constructor passed to super.
        uploadingText = getContext().getResources().getText(ResHelper.getStringRes(context, "srec_uploading"));
    }

    /**
     * 底部控制面板 shareButton
     */
    private void initShareButton(Context context, View bottomBar) {
        // Anonymous subclass whose setOnClickListener stores the given listener in
        // shareClickListener and installs a wrapper that forwards each click to it. Calling
        // super.setOnClickListener also makes the button clickable. Before any listener is set,
        // the button has no click handler.
        shareButton = new LinearLayout(context){
            // 保存外部监听器，点击时转发给它
            @Override
            public void setOnClickListener(OnClickListener l) {
                shareClickListener = l;
                super.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareClickListener.onClick(v);
                    }
                });
            }
        };
        shareButton.setId(++ID);
        // Aligned to the parent's right edge and to the bottom bar's top and bottom, so it fills
        // the bar's height; the 42dp right padding keeps its content off the edge.
        int paddingR = DimenHelper.toPx(42);
        shareButton.setPadding(0, 0, paddingR, 0);
        LayoutParams shareButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        shareButtonParams.addRule(ALIGN_TOP, bottomBar.getId());
        shareButtonParams.addRule(ALIGN_BOTTOM, bottomBar.getId());
        shareButtonParams.addRule(ALIGN_PARENT_RIGHT);
        addView(shareButton, shareButtonParams);

        View share = new View(context);
        int shareIconHeight = DimenHelper.toPx(25);
        // Share icon scaled to 25dp high; if this throws, only the text label remains.
        try {
            Bitmap shareBitmap = BitmapHelper.scaleBitmapByHeight(context,
                    ResHelper.getBitmapRes(context, "srec_share_video"),
                    shareIconHeight);
            LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(shareBitmap.getWidth(), shareBitmap.getHeight());
            shareParams.gravity = Gravity.CENTER_VERTICAL;
            if (Build.VERSION.SDK_INT >= 16) {
                share.setBackground(new BitmapDrawable(getResources(), shareBitmap));
            } else {
                share.setBackgroundDrawable(new BitmapDrawable(getResources(), shareBitmap));
            }
            shareButton.addView(share, shareParams);
        } catch (Throwable t) {
        }

        TextView shareText = new TextView(context);
        LinearLayout.LayoutParams shareTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        shareTextParams.gravity = Gravity.CENTER_VERTICAL;
        shareTextParams.leftMargin = DimenHelper.toPx(8);
        shareText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenHelper.toPx(20));
        shareText.setText(ResHelper.getStringRes(context, "srec_share"));
        // Opaque blue label, 20dp, with an 8dp gap after the icon.
        shareText.setTextColor(0xff4c78af);
        shareButton.addView(shareText, shareTextParams);
    }

    /**
     * 底部控制面板 okButton
     * @param context
     * @param bottomBar
     */
    private void initOkButton(Context context, View bottomBar) {
        // Same forwarding pattern as shareButton: the listener is stored in okClickListener, and
        // the wrapper calls it on each click.
        okButton = new LinearLayout(context){
            // 保存外部监听器，点击时转发给它
            @Override
            public void setOnClickListener(OnClickListener l) {
                okClickListener = l;
                super.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        okClickListener.onClick(v);
                    }
                });
            }
        };
        okButton.setId(++ID);
        // The button and its label carry the same "trimvideo" tag, so a view reached through
        // either one gives the same tag.
        okButton.setTag("trimvideo");
        int padding14dp = DimenHelper.toPx(14);
        okButton.setPadding(padding14dp, 0, padding14dp, 0);
        LayoutParams okButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        okButtonParams.addRule(ALIGN_TOP, bottomBar.getId());
        okButtonParams.addRule(ALIGN_BOTTOM, bottomBar.getId());
        okButtonParams.addRule(ALIGN_PARENT_LEFT);
        // Aligned to the parent's left edge with a 21dp margin, and stretched to the bottom bar's
        // height like the share button.
        okButtonParams.leftMargin = DimenHelper.toPx(21);
        addView(okButton, okButtonParams);

        TextView okText = new TextView(context);
        LinearLayout.LayoutParams okTextParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        okTextParams.gravity = Gravity.CENTER_VERTICAL;
        okTextParams.leftMargin = DimenHelper.toPx(8);
        okText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenHelper.toPx(20));
        okText.setText(ResHelper.getStringRes(context, "srec_ok"));
        okText.setTextColor(Color.WHITE);
        okText.setTag("trimvideo");
        okButton.addView(okText, okTextParams);
        
        okBadge =new TextView(context);
        LinearLayout.LayoutParams okBadgeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        okBadgeParams.gravity = Gravity.CENTER_VERTICAL;
        okBadgeParams.leftMargin = DimenHelper.toPx(15);
        okBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenHelper.toPx(20));
        okBadge.setText("");
        okBadge.setTextColor(Color.WHITE);
        okBadge.setVisibility(View.INVISIBLE);

        okButton.addView(okBadge, okBadgeParams);
    }

    /**
     * 分享界面主体部分
     * @param context
     */
    private void initShareInput(Context context) {
        // Horizontal row spanning the full width just below titleBar. It holds, in order, the
        // thumbnail, the text column, a separator and the edit-share column.
        shareContainer = new LinearLayout(context);
        shareContainer.setId(++ID);
        shareContainer.setBackgroundColor(0x82000000);
        int padding42dp = DimenHelper.toPx(42);
        int paddingTop = DimenHelper.toPx(14);
        int paddingBottom = DimenHelper.toPx(8);
        shareContainer.setPadding(padding42dp, paddingTop, padding42dp, paddingBottom);
        LayoutParams shareInputParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        shareInputParams.addRule(ALIGN_PARENT_LEFT);
        shareInputParams.addRule(ALIGN_PARENT_RIGHT);
        shareInputParams.addRule(BELOW,titleBar.getId());
        addView(shareContainer, shareInputParams);

        thumbnailImage = new AsyncImageView(context);
        // 36dp square thumbnail pinned to the top left of the row rather than centred.
        thumbnailImage.setRound(DimenHelper.toPx(6));
        int size = DimenHelper.toPx(36);
        LinearLayout.LayoutParams roundImageParams = new LinearLayout.LayoutParams(size, size);
        roundImageParams.gravity = Gravity.LEFT|Gravity.TOP;
        shareContainer.addView(thumbnailImage, roundImageParams);
        
        LinearLayout editLayout = new LinearLayout(context);
        editLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams editLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        editLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // Weight 1 gives the text column all the leftover width, which keeps the separator and the
        // edit-share column at the right end.
        editLayoutParams.weight = 1;
        editLayoutParams.leftMargin = DimenHelper.toPx(7);
        shareContainer.addView(editLayout, editLayoutParams);

        titleInput = new EditText(context);
        titleInput.setBackgroundColor(0);
        titleInput.setPadding(0, 0, 0, 0);
        titleInput.setGravity(Gravity.LEFT|Gravity.TOP);
        titleInput.setTextColor(Color.WHITE);
        titleInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenHelper.toPx(16));
        titleInput.setFocusable(true);
        // With TYPE_NULL the field has no text input type, so the soft keyboard is not shown for
        // it; the editor action listener sets this state again after each action.
        titleInput.setInputType(InputType.TYPE_NULL);
        // NO_EXTRACT_UI keeps the IME from opening its full-screen editor, which it otherwise
        // tends to do in landscape; ACTION_DONE shows a Done key.
        titleInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        LinearLayout.LayoutParams editInputParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        editLayout.addView(titleInput, editInputParams);

        // On any editor action, the field goes back to TYPE_NULL and the keyboard is hidden
        // through DeviceHelper. Returning false lets TextView still run its own default handling
        // for the action.
        titleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                titleInput.setInputType(InputType.TYPE_NULL);
                DeviceHelper deviceHelper = DeviceHelper.getInstance(v.getContext());
                deviceHelper.hideSoftInput(titleInput);
                return false;
            }
        });

        titleHint = new TextView(context);
        // Light grey, 14dp hint label below the input; its text is not set here.
        titleHint.setTextColor(0xffdfdfdf);
        titleHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenHelper.toPx(14));
        LinearLayout.LayoutParams editHintParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        editLayout.addView(titleHint, editHintParams);
        
        View separator = new View(context);
        separator.setBackgroundColor(0xff676767);
        // 1dp wide, MATCH_PARENT height, reduced by 11dp top and bottom margins, with 7dp on each
        // side.
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(DimenHelper.toPx(1),LayoutParams.MATCH_PARENT);
        separatorParams.gravity = Gravity.CENTER_VERTICAL;
        separatorParams.topMargin = separatorParams.bottomMargin = DimenHelper.toPx(11);
        separatorParams.leftMargin = separatorParams.rightMargin = DimenHelper.toPx(7);
        shareContainer.addView(separator,separatorParams);
        
        editShareContainer = new LinearLayout(context);
        editShareContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams editShareContainerParams =  new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        editShareContainerParams.gravity = Gravity.CENTER_VERTICAL;
        shareContainer.addView(editShareContainer,editShareContainerParams);
        
        // Icon scaled to 13dp high and centred above the tip text; if loading throws, only the
        // text is shown.
        View shareView = new View(context);
        int editShareIconHeight = DimenHelper.toPx(13);
        try {
            Bitmap shareIconBitmap = BitmapHelper.scaleBitmapByHeight(context,
                    ResHelper.getBitmapRes(context, "srec_edit_share_content_base"),
                    editShareIconHeight);
            LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(shareIconBitmap.getWidth(), shareIconBitmap.getHeight());
            shareParams.gravity = Gravity.CENTER_HORIZONTAL;
            if (Build.VERSION.SDK_INT >= 16) {
                shareView.setBackground(new BitmapDrawable(getResources(), shareIconBitmap));
            } else {
                shareView.setBackgroundDrawable(new BitmapDrawable(getResources(), shareIconBitmap));
            }
            editShareContainer.addView(shareView, shareParams);
        } catch (Throwable t) {
        }
        
        TextView shareTipText = new TextView(context);
        shareTipText.setTextColor(Color.WHITE);
        shareTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenHelper.toPx(14));
        shareTipText.setText(ResHelper.getStringRes(context, "srec_edit_share_title"));
        LinearLayout.LayoutParams shareTipParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        shareTipParams.gravity = Gravity.CENTER_HORIZONTAL;
        editShareContainer.addView(shareTipText, shareTipParams);
    }
}
