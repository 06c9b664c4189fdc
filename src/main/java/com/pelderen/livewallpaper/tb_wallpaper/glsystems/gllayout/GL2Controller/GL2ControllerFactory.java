/*
 * Creates a controller from a simple class name, resolved inside this package and built with its
 * no-argument constructor.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller;

import android.util.Log;

public class GL2ControllerFactory
{
    public static GL2Controller build(String name)
    {
        String basePath = GL2ControllerFactory.class.getPackage().getName() + ".";
        String className = basePath + name;
        Object newObject = null;
        try
        {
            Class cls;
            cls = Class.forName(className);
            if ((cls != null) && (GL2Controller.class.isAssignableFrom(cls)))
            {
                newObject = cls.newInstance();
            }
        }
        catch (Exception e) {e.printStackTrace();}
        // Null is returned after a debug log when the class is missing, is not a controller
        // subclass, or fails to instantiate.
        if (newObject == null)
        {
            Log.d("errand", "unable to spawn controller class " + className);
        }
        return (GL2Controller)newObject;
    }
}
