/*
 * Shows eight toggle icons for a user's notification settings: a phone icon for the app setting
 * and a mail icon for the email setting, for each of requests, comments, alerts and follows. The
 * retained fragment keeps the ApplicationUser handed to newInstance. onCreateView inflates the
 * layout and binds the icons, then onViewCreated draws their states and attaches click listeners.
 * Each click flips one flag on the user object and redraws all eight icons, tinting the icons that
 * are on with a darkened form of the current jurisdiction's button color.
 */
package com.zenvemex.iyc.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;

public class UserConfigFragment extends Fragment
{
    /**
     * The icons form four rows: rows 1 to 4 map to requests, comments, alerts and follows, the
     * left icon of a row shows the app setting and the right icon shows the email setting.
     */
    private ImageView imageView_1_left;
    private ImageView imageView_1_right;
    private ImageView imageView_2_left;
    private ImageView imageView_2_right;
    private ImageView imageView_3_left;
    private ImageView imageView_3_right;
    private ImageView imageView_4_left;
    private ImageView imageView_4_right;

    /**
     * Set only by newInstance and never read from arguments or saved state, so the retained
     * instance is what carries it across configuration changes; it must be non-null before the
     * view is created, because every render reads it without a check.
     */
    public ApplicationUser user;

    /**
     * A fragment made with the plain constructor has no user, and rendering dereferences user, so
     * this factory is the way to build one.
     */
    public static UserConfigFragment newInstance(ApplicationUser user)
    {
        UserConfigFragment fragment = new UserConfigFragment();

        fragment.user = user;

        // parameters the fragment to retain its instance
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_user_config, container, false);

        initView(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so initView has already bound all eight icons that renderData
        // and its listeners use.
        renderData();
    }

    /**
     * Each view is looked up in the layout just inflated: a configuration change inflates a new
     * one for this retained instance.
     */
    private void initView(ViewGroup rootView)
    {
        imageView_1_left = (ImageView) rootView.findViewById(R.id.imageView_1_left);
        imageView_2_left = (ImageView) rootView.findViewById(R.id.imageView_2_left);
        imageView_3_left = (ImageView) rootView.findViewById(R.id.imageView_3_left);
        imageView_4_left = (ImageView) rootView.findViewById(R.id.imageView_4_left);
        imageView_1_right = (ImageView) rootView.findViewById(R.id.imageView_1_right);
        imageView_2_right = (ImageView) rootView.findViewById(R.id.imageView_2_right);
        imageView_3_right = (ImageView) rootView.findViewById(R.id.imageView_3_right);
        imageView_4_right = (ImageView) rootView.findViewById(R.id.imageView_4_right);
    }

    /**
     * Redraws all eight icons from the current flags rather than only the changed one, so any
     * listener can call it after any toggle and the screen stays in step with the user object.
     */
    private void renderImageStates()
    {
        setResourceByStatus(imageView_1_left, user.getApp_notifications().getRequests(), true);
        setResourceByStatus(imageView_2_left, user.getApp_notifications().getComments(), true);
        setResourceByStatus(imageView_3_left, user.getApp_notifications().getAlerts(), true);
        setResourceByStatus(imageView_4_left, user.getApp_notifications().getFollows(), true);
        setResourceByStatus(imageView_1_right, user.getEmail_notifications().getRequests(), false);
        setResourceByStatus(imageView_2_right, user.getEmail_notifications().getComments(), false);
        setResourceByStatus(imageView_3_right, user.getEmail_notifications().getAlerts(), false);
        setResourceByStatus(imageView_4_right, user.getEmail_notifications().getFollows(), false);
    }

    private void renderData()
    {
        renderImageStates();

        // Each listener inverts one flag through its getter and setter, so app requests true
        // becomes false, and then redraws; the flag changes only on the user object, and nothing
        // here sends or stores it.
        imageView_1_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                user.getApp_notifications().setRequests(!user.getApp_notifications()
                        .getRequests());
                renderImageStates();
            }
        });
        imageView_2_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                user.getApp_notifications().setComments(!user.getApp_notifications()
                        .getComments());
                renderImageStates();
            }
        });
        imageView_3_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                user.getApp_notifications()
                        .setAlerts(!user.getApp_notifications().getAlerts());
                renderImageStates();
            }
        });
        imageView_4_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                user.getApp_notifications().setFollows(!user.getApp_notifications()
                        .getFollows());
                renderImageStates();
            }
        });
        // The right-column listeners do the same for the email notification flags.
        imageView_1_right.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                user.getEmail_notifications().setRequests(!user.getEmail_notifications().getRequests());
                renderImageStates();
            }
        });
        imageView_2_right.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                user.getEmail_notifications().setComments(!user.getEmail_notifications().getComments());
                renderImageStates();
            }
        });
        imageView_3_right.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                user.getEmail_notifications().setAlerts(!user.getEmail_notifications().getAlerts());
                renderImageStates();
            }
        });
        imageView_4_right.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                user.getEmail_notifications().setFollows(!user.getEmail_notifications().getFollows());
                renderImageStates();
            }
        });
    }

    /**
     * Chooses the image from two booleans: left picks the phone pair, otherwise the mail pair, and
     * value picks on or off. For off, only the image is set and no filter is applied; for on, the
     * jurisdiction color is passed through darken with 0.20 and applied as a MULTIPLY filter.
     */
    private void setResourceByStatus(ImageView view, boolean value, boolean left)
    {
        // Color.parseColor throws IllegalArgumentException if the jurisdiction's color string is
        // not a valid color, and this happens before any image is set.
        int jurisdictionColor = Color.parseColor(ApplicationController.getCurrentJurisdiction()
                .getColor_button());

        if ( left )
        {
            if( !value )
            {
                view.setImageResource(R.drawable.alert_phone_off);
            }
            else
            {
                view.setImageResource(R.drawable.alert_phone_on);
                // The filter goes on the drawable that setImageResource has just assigned, so
                // these two calls must stay in this order; MULTIPLY multiplies each pixel of the
                // icon by the tint, keeping the icon's shape.
                view.getDrawable().setColorFilter(ApplicationController.darken(jurisdictionColor,
                        0.20), PorterDuff.Mode.MULTIPLY);
            }
        }
        else
        {
            if( !value )
            {
                view.setImageResource(R.drawable.alert_mail_off);
            }
            else
            {
                view.setImageResource(R.drawable.alert_mail_on);
                view.getDrawable().setColorFilter(ApplicationController.darken(jurisdictionColor,
                        0.20), PorterDuff.Mode.MULTIPLY);
            }
        }
    }
}
