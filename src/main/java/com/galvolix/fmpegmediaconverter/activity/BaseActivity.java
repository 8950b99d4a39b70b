package com.galvolix.fmpegmediaconverter.activity;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * Sets the title shown in the action bar.
     */
    protected void setToolbarTitle(String title) {
        setTitle(title);
    }
}
