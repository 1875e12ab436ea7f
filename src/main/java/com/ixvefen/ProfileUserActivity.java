/*
 * Shows a ProfileUserFragment filling the content area. The fragment is looked up by its tag first
 * and added only when missing, so an activity recreated with its fragments restored does not add a
 * second copy.
 */
package com.ixvefen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixvefen.fragment.ProfileUserFragment;

public class ProfileUserActivity extends FragmentActivity{
    
    Fragment profileFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_streams_activity);
        
        FragmentManager fm = getSupportFragmentManager();

        profileFragment = fm.findFragmentByTag("profileFragmentTag");

        if (profileFragment == null) {

            FragmentTransaction ft = fm.beginTransaction();

            profileFragment = new ProfileUserFragment();
            
            ft.add(android.R.id.content, profileFragment, "profileFragmentTag");
            
            ft.commit();

        }
    }
}
