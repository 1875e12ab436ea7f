/*
 * Shows a dialog with a title, a message, and either a single button or a left/right pair, chosen
 * by the type passed to the constructor. The constructor sets the content view before initView,
 * because the lookups search that layout. It then applies the type so that only one button area
 * shows. Callers set texts, click listeners and backgrounds through setters that write straight to
 * the child views. Nothing here dismisses the dialog on a click, so a listener has to do that when
 * needed.
 */
package com.ixvefen.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvefen.R;
import com.ixvefen.util.FontUtil;

public class CustomDialog extends Dialog{

    /**
     * Values for setTypeDialog; ONE_BUTTON shows only the single button, and TWO_BUTTON shows only
     * the left/right pair.
     */
    public static final int ONE_BUTTON = 0;
    public static final int TWO_BUTTON = 1;
    
    private TextView titleTextView;
    private TextView messageTextView;
    
    private Button leftButton;
    private Button rightButton;

    private RelativeLayout mainConteiner;
    private LinearLayout twoButtonConteiner;
    private Button singleButton;

    public CustomDialog(Context context, int typeDialog) {
        super(context);
        setContentView(R.layout.custom_dialog_layout);

        // Color 0 is fully transparent, so the window's default frame does not show and the look
        // comes from the main container's own background.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        
        initView();
        setTypeDialog(typeDialog);
    }

    private void initView() {
        mainConteiner = (RelativeLayout) findViewById(R.id.custom_dialog_mainconteiner);
        
        twoButtonConteiner = (LinearLayout) findViewById(R.id.custom_dialog_twobutton_linearlayout);
        
        singleButton = (Button) findViewById(R.id.custom_dialog_single_button);
        rightButton = (Button) findViewById(R.id.custom_dialog_right_button);
        leftButton = (Button) findViewById(R.id.custom_dialog_left_button);
        
        titleTextView = (TextView) findViewById(R.id.custom_dialog_title);
        messageTextView = (TextView) findViewById(R.id.custom_dialog_content);
        
        titleTextView.setTypeface(FontUtil.getRobotoBold(getContext()));
        messageTextView.setTypeface(FontUtil.getRobotoRegular(getContext()));
        
        rightButton.setTypeface(FontUtil.getRobotoRegular(getContext()));
        leftButton.setTypeface(FontUtil.getRobotoRegular(getContext()));
    }
    
    public void setOnSingleButtonListener(View.OnClickListener listener){
        singleButton.setOnClickListener(listener);
    }
    
    public void setOnRigthButtonListener(View.OnClickListener listener){
        rightButton.setOnClickListener(listener);
    }
    
    public void setOnLeftButtonListener(View.OnClickListener listener){
        leftButton.setOnClickListener(listener);
    }
    
    /**
     * Unknown values go to the default case and leave both button areas as they were, which right
     * after construction is whatever the layout file declares.
     */
    public void setTypeDialog(int type){
        switch (type) {
        case ONE_BUTTON:
            
            twoButtonConteiner.setVisibility(View.GONE);
            singleButton.setVisibility(View.VISIBLE);
            break;
        case TWO_BUTTON:
            
            twoButtonConteiner.setVisibility(View.VISIBLE);
            singleButton.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }
    
    /**
     * Both background overloads paint the inner container, not the window, whose background stays
     * transparent.
     */
    public void setBackgroundDialog(Drawable d){
        mainConteiner.setBackgroundDrawable(d);
    }
    
    public void setBackgroundDialog(int color){
        mainConteiner.setBackgroundColor(color);
    }
    
    public void setRightButtonText(String text){
        rightButton.setText(text);
    }
    
    public void setLeftButtonText(String text){
        leftButton.setText(text);
    }
    
    public void setSingleButtonText(String text){
        singleButton.setText(text);
    }
    
    public void setMessage(CharSequence text){
        messageTextView.setText(text);
    }
    
    public void setTitleText(CharSequence text){
        titleTextView.setText(text);
    }
    
    /**
     * drawableLeft is a drawable resource id drawn at the title's start at its natural size;
     * passing 0 removes any icon, and the other three sides are always cleared.
     */
    public void setTitle(CharSequence text,int drawableLeft){
        titleTextView.setText(text);
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0);
    }
    
}
