/*
 * Empty Application subclass with no members, so the platform's default application behavior
 * applies unchanged.
 */
package com.galvolix.MP3MusicAmplifier.application;

import android.app.Application;

public class MyApplication extends Application {

}
