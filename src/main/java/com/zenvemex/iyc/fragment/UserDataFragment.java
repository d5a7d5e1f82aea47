/*
 * Shows the user's profile in editable text boxes, filling first name, last name, username and
 * email from the ApplicationUser passed to newInstance once the view exists. The fragment is
 * retained, so the user it holds survives configuration changes, while the view fields are rebound
 * each time a layout is inflated.
 */
package com.zenvemex.iyc.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.custom.HintEditText;

public class UserDataFragment extends Fragment
{
    public HintEditText editTextFirstName;
    public HintEditText editTextLastName;
    public HintEditText editTextUsername;
    private HintEditText editTextEmail;
    public HintEditText editTextOldPass;
    public HintEditText editTextNewPass;
    private ViewGroup rootView;
    /**
     * Set only by newInstance; it may be null, and then the form stays empty.
     */
    private ApplicationUser user;

    public static UserDataFragment newInstance(ApplicationUser user)
    {
        UserDataFragment fragment = new UserDataFragment();

        fragment.user = user;
        // parameters the fragment to retain its instance
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_user_data, container, false);

        initView(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Binds the views again from the stored rootView; lookups on the same layout return the
        // same views, so this repeats the binding done in onCreateView.
        initView(rootView);
        renderData(user);
    }

    private void initView(ViewGroup rootView)
    {
        editTextFirstName = (HintEditText) rootView.findViewById(R.id.user_first_name);
        editTextLastName = (HintEditText) rootView.findViewById(R.id.user_last_name);
        editTextUsername = (HintEditText) rootView.findViewById(R.id.user_username);
        editTextEmail = (HintEditText) rootView.findViewById(R.id.user_email);
        editTextOldPass = (HintEditText) rootView.findViewById(R.id.user_old_pass);
        editTextNewPass = (HintEditText) rootView.findViewById(R.id.user_new_pass);
    }

    /**
     * Copies each non-null value into its box and leaves a box unchanged when the value is null;
     * the nickname goes into the username box, and neither password box is ever filled.
     */
    private void renderData(ApplicationUser user)
    {
        if ( user != null )
        {
            if( user.getFirst_name() != null )
                editTextFirstName.setText(user.getFirst_name());
            if( user.getLast_name() != null )
                editTextLastName.setText(user.getLast_name());
            if( user.getNickname() != null )
                editTextUsername.setText(user.getNickname());
            if( user.getEmail() != null )
                editTextEmail.setText(user.getEmail());
        }
    }
}
