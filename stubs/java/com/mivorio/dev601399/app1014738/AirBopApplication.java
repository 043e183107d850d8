package com.mivorio.dev601399.app1014738;

import android.app.Application;

/**
 * Stand-in for the push service's application base class, which is not served here. It is a
 * plain Application: no push service is registered.
 */
public class AirBopApplication extends Application
{
}
