/*
 * Tracks one float variable and derives step-by-step statistics from it: signed speed, speed
 * magnitude split by sign, and how long it has been resting, changing, rising or falling, plus a
 * smoothed copy of each. The constructor declares eighteen pool variables named after the base
 * name plus a suffix, so other code can read them by name. Each update call compares the new value
 * with the stored one, writes the raw statistics, then hands each one to its own damper as a
 * target, advances every damper by the same time step and copies their outputs into the damped
 * variables.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller.GL2Controller;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2LinearlyDampedValue;

import java.lang.reflect.Field;

public class GL2VarFloatMetaData {
    /**
     * Holds one damping coefficient per statistic; the constructor uses a default instance when it
     * is given null.
     */
    static public class Conf {
        protected float valueDampCoef = GL2VarFloatMetaData.DAMP_COEF_VALUE;
        protected float speedDampCoef = 0.005f;
        protected float speedMagnitudeDampCoef = 0.005f;
        protected float negativeSpeedMagnitudeDampCoef = 0.005f;
        protected float positiveSpeedMagnitudeDampCoef = 0.005f;
        protected float timeInRestDampCoef = 0.005f;
        protected float timeInChangeDampCoef = 0.005f;
        protected float timeInPositiveChangeDampCoef = 0.005f;
        protected float timeInNegativeChangeDampCoef = 0.005f;

        /**
         * Fills fields by reflection: for each config entry, finds the field declared by this
         * object's runtime class whose name equals the entry name, parses the value as a float and
         * stores it. Entries with no matching field are ignored, an unparsable value leaves the
         * field unchanged, and the break stops after the first match. Since getDeclaredFields
         * covers only the runtime class, a subclass instance matches only fields that the subclass
         * itself declares.
         */
        public void set(GL2Controller.Conf[] fields) {
            final Field[] selfFields = getClass().getDeclaredFields();
            for(GL2Controller.Conf field : fields) {
                for (Field selfField : selfFields) {
                    if (!selfField.getName().equals(field.getName()))
                        continue;
                    try {
                        final float value = Float.parseFloat(field.getValue());
                        selfField.setFloat(this, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    protected static float DAMP_COEF = 0.05f;
    /**
     * Default coefficient for the value damper, taken by Conf.valueDampCoef.
     */
    protected static float DAMP_COEF_VALUE = 0.25f;
    /**
     * Each suffix is appended to the base name to form a pool key, so "touchX" gives "touchXSpeed"
     * and "touchXDampedSpeed". The keys must stay distinct: declare returns an existing variable
     * for a repeated key, so two statistics would end up writing one variable.
     */
    protected static String SPEED_SUFFIX = "Speed";
    protected static String SPEED_MAGNITUDE_SUFFIX = "SpeedMagnitude";
    protected static String NEGATIVE_SPEED_MAGNITUDE_SUFFIX = "NegSpeedMagnitude";
    protected static String POSITIVE_SPEED_MAGNITUDE_SUFFIX = "PosSpeedMagnitude";
    protected static String TIME_IN_REST_SUFFIX = "TimeInRest";
    protected static String TIME_IN_CHANGE_SUFFIX = "TimeInChange";
    protected static String TIME_IN_POSITIVE_CHANGE_SUFFIX = "TimeInPositiveChange";
    protected static String TIME_IN_NEGATIVE_CHANGE_SUFFIX = "TimeInNegativeChange";
    protected static String DAMPED_SUFFIX = "Damped";
    protected static String DAMPED_SPEED_SUFFIX = "DampedSpeed";
    protected static String DAMPED_SPEED_MAGNITUDE_SUFFIX = "DampedSpeedMagnitude";
    protected static String DAMPED_NEGATIVE_SPEED_MAGNITUDE_SUFFIX = "DampedNegSpeedMagnitude";
    protected static String DAMPED_POSITIVE_SPEED_MAGNITUDE_SUFFIX = "DampedPosSpeedMagnitude";
    protected static String DAMPED_TIME_IN_REST_SUFFIX = "DampedTimeInRest";
    protected static String DAMPED_TIME_IN_CHANGE_SUFFIX = "DampedTimeInChange";
    protected static String DAMPED_TIME_IN_POSITIVE_CHANGE_SUFFIX = "DampedTimeInPositiveChange";
    protected static String DAMPED_TIME_IN_NEGATIVE_CHANGE_SUFFIX = "DampedTimeInNegativeChange";

    /**
     * Smallest absolute change per update that counts as movement; the constructor replaces it.
     */
    protected float mThreshold = 1e-4f;
    protected GL2VarFloat mValue;
    protected GL2VarFloat mSpeed;
    protected GL2VarFloat mSpeedMagnitude;
    protected GL2VarFloat mNegativeSpeedMagnitude;
    protected GL2VarFloat mPositiveSpeedMagnitude;
    protected GL2VarFloat mTimeInRest;
    protected GL2VarFloat mTimeInChange;
    protected GL2VarFloat mTimeInPositiveChange;
    protected GL2VarFloat mTimeInNegativeChange;
    protected GL2VarFloat mDampedValue;
    protected GL2VarFloat mDampedSpeed;
    protected GL2VarFloat mDampedSpeedMagnitude;
    protected GL2VarFloat mDampedNegativeSpeedMagnitude;
    protected GL2VarFloat mDampedPositiveSpeedMagnitude;
    protected GL2VarFloat mDampedTimeInRest;
    protected GL2VarFloat mDampedTimeInChange;
    protected GL2VarFloat mDampedTimeInPositiveChange;
    protected GL2VarFloat mDampedTimeInNegativeChange;
    protected GL2LinearlyDampedValue mDamperValue = new GL2LinearlyDampedValue(0, DAMP_COEF_VALUE);
    protected GL2LinearlyDampedValue mDamperSpeed = new GL2LinearlyDampedValue(0, DAMP_COEF);
    protected GL2LinearlyDampedValue mDamperSpeedMagnitude = new GL2LinearlyDampedValue(0, DAMP_COEF);
    protected GL2LinearlyDampedValue mDamperNegativeSpeedMagnitude = new GL2LinearlyDampedValue(0, DAMP_COEF);
    protected GL2LinearlyDampedValue mDamperPositiveSpeedMagnitude = new GL2LinearlyDampedValue(0, DAMP_COEF);
    protected GL2LinearlyDampedValue mDamperTimeInRest = new GL2LinearlyDampedValue(0, DAMP_COEF);
    protected GL2LinearlyDampedValue mDamperTimeInChange = new GL2LinearlyDampedValue(0, DAMP_COEF);
    protected GL2LinearlyDampedValue mDamperTimeInPositiveChange = new GL2LinearlyDampedValue(0, DAMP_COEF);
    protected GL2LinearlyDampedValue mDamperTimeInNegativeChange = new GL2LinearlyDampedValue(0, DAMP_COEF);

    /**
     * Because declare reuses any variable already in the pool, two instances built with the same
     * name share all eighteen variables, and the second instance's initial value has no effect on
     * them.
     */
    public GL2VarFloatMetaData(GL2VarPool varPool, String name, float value, float threshold, Conf conf) {
        if (conf == null)
            conf = new Conf();
        mDamperValue          = new GL2LinearlyDampedValue(0, conf.valueDampCoef);
        mDamperSpeed          = new GL2LinearlyDampedValue(0, conf.speedDampCoef);
        mDamperSpeedMagnitude = new GL2LinearlyDampedValue(0, conf.speedMagnitudeDampCoef);
        mDamperNegativeSpeedMagnitude = new GL2LinearlyDampedValue(0, conf.negativeSpeedMagnitudeDampCoef);
        mDamperPositiveSpeedMagnitude = new GL2LinearlyDampedValue(0, conf.positiveSpeedMagnitudeDampCoef);
        mDamperTimeInRest          = new GL2LinearlyDampedValue(0, conf.timeInRestDampCoef);
        mDamperTimeInChange        = new GL2LinearlyDampedValue(0, conf.timeInChangeDampCoef);
        mDamperTimeInPositiveChange = new GL2LinearlyDampedValue(0, conf.timeInPositiveChangeDampCoef);
        mDamperTimeInNegativeChange = new GL2LinearlyDampedValue(0, conf.timeInNegativeChangeDampCoef);

        mValue = varPool.declare(name, value);
        mSpeed = varPool.declare(name + SPEED_SUFFIX, 0.f);
        mSpeedMagnitude = varPool.declare(name + SPEED_MAGNITUDE_SUFFIX, 0.f);
        mNegativeSpeedMagnitude = varPool.declare(name + NEGATIVE_SPEED_MAGNITUDE_SUFFIX, 0.f);
        mPositiveSpeedMagnitude = varPool.declare(name + POSITIVE_SPEED_MAGNITUDE_SUFFIX, 0.f);
        mTimeInRest = varPool.declare(name + TIME_IN_REST_SUFFIX, 0.f);
        mTimeInChange = varPool.declare(name + TIME_IN_CHANGE_SUFFIX, 0.f);
        mTimeInPositiveChange = varPool.declare(name + TIME_IN_POSITIVE_CHANGE_SUFFIX, 0.f);
        mTimeInNegativeChange = varPool.declare(name + TIME_IN_NEGATIVE_CHANGE_SUFFIX, 0.f);
        mDampedValue = varPool.declare(name + DAMPED_SUFFIX, value);
        mDampedSpeed = varPool.declare(name + DAMPED_SPEED_SUFFIX, 0.f);
        mDampedSpeedMagnitude = varPool.declare(name + DAMPED_SPEED_MAGNITUDE_SUFFIX, 0.f);
        mDampedNegativeSpeedMagnitude = varPool.declare(name + DAMPED_NEGATIVE_SPEED_MAGNITUDE_SUFFIX, 0.f);
        mDampedPositiveSpeedMagnitude = varPool.declare(name + DAMPED_POSITIVE_SPEED_MAGNITUDE_SUFFIX, 0.f);
        mDampedTimeInRest = varPool.declare(name + DAMPED_TIME_IN_REST_SUFFIX, 0.f);
        mDampedTimeInChange = varPool.declare(name + DAMPED_TIME_IN_CHANGE_SUFFIX, 0.f);
        mDampedTimeInPositiveChange = varPool.declare(name + DAMPED_TIME_IN_POSITIVE_CHANGE_SUFFIX, 0.f);
        mDampedTimeInNegativeChange = varPool.declare(name + DAMPED_TIME_IN_NEGATIVE_CHANGE_SUFFIX, 0.f);

        // Only the value damper starts at the initial value. The other dampers start at zero,
        // which matches the zero the raw statistics are declared with.
        mDamperValue.setTarget(value, true);
        mThreshold = threshold;
    }

    /**
     * Call once per step with the time elapsed since the previous call; the speed is measured
     * against the value passed last time.
     */
    public void update(float newValue, float deltaTime) {
        // The clamp avoids division by zero but yields large speeds: with deltaTime 0 and a change
        // of 0.5, the speed becomes 500000.
        if (deltaTime < 1e-6f) {
            deltaTime = 1e-6f;
        }
        // This must be read before mValue is overwritten below; otherwise the change would always
        // be zero.
        float deltaValue = newValue - mValue.get();
        float speed = deltaValue / deltaTime;
        float speedMagnitude = Math.abs(speed);
        // Speed -3 gives a positive magnitude of 0 and a negative magnitude of 3; zero speed sets
        // both to 0.
        float positiveSpeedMagnitude = speed > 0 ? speedMagnitude : 0;
        float negativeSpeedMagnitude = speed < 0 ? speedMagnitude : 0;

        // The threshold applies to the change per step, not to the speed. With a threshold of
        // 1e-4, a step of 5e-5 counts as rest, so the rest timer grows and every change timer
        // drops back to zero.
        if (Math.abs(deltaValue) < mThreshold) {
            mTimeInRest.set(
                    mTimeInRest.get() + deltaTime);
            mTimeInChange.set(0);
            mTimeInPositiveChange.set(0);
            mTimeInNegativeChange.set(0);
        } else if (deltaValue > 0) {
            mTimeInRest.set(0);
            mTimeInChange.set(
                    mTimeInChange.get() + deltaTime);
            mTimeInPositiveChange.set(
                    mTimeInPositiveChange.get() + deltaTime);
            mTimeInNegativeChange.set(0);
        } else {
            mTimeInRest.set(0);
            mTimeInChange.set(
                    mTimeInChange.get() + deltaTime);
            mTimeInPositiveChange.set(0);
            mTimeInNegativeChange.set(
                    mTimeInNegativeChange.get() + deltaTime);
        }
        mValue.set(newValue);
        mSpeed.set(speed);
        mSpeedMagnitude.set(speedMagnitude);
        mPositiveSpeedMagnitude.set(positiveSpeedMagnitude);
        mNegativeSpeedMagnitude.set(negativeSpeedMagnitude);

        // The targets are read back from the pool variables just written, so each damper follows
        // this step's raw statistics.
        mDamperValue.setTarget(mValue.get(), false);
        mDamperSpeed.setTarget(mSpeed.get(), false);
        mDamperSpeedMagnitude.setTarget(mSpeedMagnitude.get(), false);
        mDamperNegativeSpeedMagnitude.setTarget(mNegativeSpeedMagnitude.get(), false);
        mDamperPositiveSpeedMagnitude.setTarget(mPositiveSpeedMagnitude.get(), false);
        mDamperTimeInRest.setTarget(mTimeInRest.get(), false);
        mDamperTimeInChange.setTarget(mTimeInChange.get(), false);
        mDamperTimeInPositiveChange.setTarget(mTimeInPositiveChange.get(), false);
        mDamperTimeInNegativeChange.setTarget(mTimeInNegativeChange.get(), false);

        // All dampers advance by the same clamped time step.
        mDamperValue.update(deltaTime);
        mDamperSpeed.update(deltaTime);
        mDamperSpeedMagnitude.update(deltaTime);
        mDamperNegativeSpeedMagnitude.update(deltaTime);
        mDamperPositiveSpeedMagnitude.update(deltaTime);
        mDamperTimeInRest.update(deltaTime);
        mDamperTimeInChange.update(deltaTime);
        mDamperTimeInPositiveChange.update(deltaTime);
        mDamperTimeInNegativeChange.update(deltaTime);

        // Publishes the smoothed results under the Damped keys for readers of the pool.
        mDampedValue.set(mDamperValue.get());
        mDampedSpeed.set(mDamperSpeed.get());
        mDampedSpeedMagnitude.set(mDamperSpeedMagnitude.get());
        mDampedNegativeSpeedMagnitude.set(mDamperNegativeSpeedMagnitude.get());
        mDampedPositiveSpeedMagnitude.set(mDamperPositiveSpeedMagnitude.get());
        mDampedTimeInRest.set(mDamperTimeInRest.get());
        mDampedTimeInChange.set(mDamperTimeInChange.get());
        mDampedTimeInPositiveChange.set(mDamperTimeInPositiveChange.get());
        mDampedTimeInNegativeChange.set(mDamperTimeInNegativeChange.get());
    }
}
