/*
 * Resolves a named float value to a reflective handle that can read it later. build searches in a
 * fixed order: a float field named "m" plus the entry name declared on the anim modifier's class,
 * then the same on the frame's class, then an entry in the reference pool, then the global pool.
 * For a pool entry it uses that entry's "mValue" float field. The first hit wins, and null means
 * no source had the name. get reads the field afresh on each call, so later changes to the owner
 * show through.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Access;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers.GL2AnimModifier;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarFloat;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.lang.reflect.Field;

public class GL2Access
{
    protected Object mObject = null;
    protected Field mField = null;

    GL2Access(Object object, Field field)
    {
        mObject = object;
        mField = field;
    }
    public static GL2Access build(GL2AnimModifier animGroup, GL2Frame frame, GL2VarPool refPool, GL2VarPool globalPool, String entryName)
    {
        Field animField = getField(animGroup, "m" + entryName);
        if (animField != null)
        {
            return new GL2Access(animGroup, animField);
        }
        Field frameField = getField(frame, "m" + entryName);
        if (frameField != null)
        {
            return new GL2Access(frame, frameField);
        }
        GL2VarFloat refEntry = refPool.get(entryName);
        if (refEntry != null)
        {
            Field refField = getField(refEntry, "mValue");
            return new GL2Access(refEntry, refField);
        }
        GL2VarFloat globalEntry = globalPool.get(entryName);
        if (globalEntry != null)
        {
            Field globalField = getField(globalEntry, "mValue");
            return new GL2Access(globalEntry, globalField);
        }
        return null;
    }
    /**
     * Only fields declared directly on the object's runtime class are searched, not inherited
     * ones, and only those of primitive float type; a field with the right name but another type
     * is skipped, leading to null.
     */
    protected static Field getField(Object object, String valueName)
    {
        Class cls = object.getClass();
        Field[] fields = cls.getDeclaredFields();
        for (Field field: fields)
        {
            if (field.getType() != float.class)
            {
                continue;
            }
            String fieldName = field.getName();
            if (fieldName.equals(valueName))
            {
                return field;
            }
        }
        return null;
    }
    /**
     * Prints the trace and returns 0 if the reflective read throws IllegalAccessException.
     */
    public float get()
    {
        try
        {
            return mField.getFloat(mObject);
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        return 0.0f;
    }
}
