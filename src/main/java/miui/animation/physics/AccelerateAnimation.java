/*
 * Moves a value with constant acceleration and ends the run when the value leaves the min/max
 * range or, with a bound border, when it settles against that border. Each frame, advance passes
 * position, velocity and elapsed milliseconds to the inner force, which applies
 * uniform-acceleration kinematics into one reused MassState. The result is then checked by
 * isAtEquilibrium. Until setAccelerate is called, the force's acceleration is zero. A
 * DynamicAnimBorder hands itself in through setBorder when bound, which lets the force detect
 * border contact.
 */
package miui.animation.physics;

import miui.animation.property.FloatProperty;
import miui.animation.property.FloatValueHolder;

public class AccelerateAnimation extends DynamicAnimation<AccelerateAnimation> implements INeedBorderRef {
    private static final int MS_PER_SECOND = 1000;
    /**
     * One frame at 60 frames per second, about 16.67 ms.
     */
    private static final float FRAME_DURATION = 1000 / 60f;

    private DynamicAnimBorder border;
    private AccelerateForce accelerateForce = new AccelerateForce();

    public <K> AccelerateAnimation(K target, FloatProperty<K> property) {
        super(target, property);
    }

    public AccelerateAnimation(FloatValueHolder floatValueHolder) {
        super(floatValueHolder);
    }

    @Override
    void onValueUpdate(float val) {
    }

    @Override
    boolean advance(long deltaT) {
        // The returned MassState is the force's single shared instance and is overwritten on the
        // next call, so its fields are copied out at once.
        DynamicAnimation.MassState state = accelerateForce.computeState(position, velocity, deltaT);
        position = state.position;
        velocity = state.velocity;

        // The result tells the caller whether this run should end.
        return isAtEquilibrium(position, velocity);
    }

    @Override
    float getAcceleration(float position, float velocity) {
        return accelerateForce.getAcceleration(position, velocity);
    }

    /**
     * Leaving [minValue, maxValue] counts as equilibrium, so the run ends there; inside the range,
     * only the force's border check can end it.
     */
    @Override
    boolean isAtEquilibrium(float value, float velocity) {
        // Not allow move oversize range.
        return (value < minValue || value > maxValue)
                || accelerateForce.isAtEquilibrium(value, velocity);
    }

    public AccelerateAnimation setAccelerate(float acceleration) {
        // Zero throws IllegalArgumentException and leaves the stored acceleration unchanged.
        if (acceleration != 0) {
            accelerateForce.setAcceleration(acceleration);
        } else {
            throw new IllegalArgumentException("acceleration must not be zero");
        }
        return this;
    }

    @Override
    public void setBorder(DynamicAnimBorder border) {
        this.border = border;
    }

    private class AccelerateForce implements Force {
        private final MassState state = new MassState();
        private float acceleration;

        /**
         * True only for positive acceleration at the max border with negative velocity, or
         * negative acceleration at the min border with positive velocity; every other combination
         * is false.
         */
        private boolean isMovingToward(float velocity, int border) {
            if (acceleration > 0 && border == DynamicAnimBorder.BORDER_MAX) {
                return velocity < 0;
            } else if (acceleration < 0 && border == DynamicAnimBorder.BORDER_MIN) {
                return velocity > 0;
            } else {
                return false;
            }
        }

        /**
         * deltaT is in milliseconds and converted to seconds, and the new position uses the
         * incoming velocity: with velocity 0, stored acceleration 2000 and deltaT 16, time is
         * 0.016, velocity becomes 32 and position grows by 0.256.
         */
        MassState computeState(float position, float velocity, long deltaT) {
            float time = deltaT / 1000f;
            state.velocity = velocity + acceleration * time;
            state.position = position + velocity * time + 0.5f * acceleration * time * time;
            return state;
        }

        public AccelerateForce setAcceleration(float acceleration) {
            // The input is scaled by 1000, so setAccelerate(2) stores 2000.
            this.acceleration = acceleration * MS_PER_SECOND;
            return this;
        }

        @Override
        public float getAcceleration(float position, float velocity) {
            return acceleration;
        }

        @Override
        public boolean isAtEquilibrium(float value, float velocity) {
            // Without a bound border, this force never reports equilibrium.
            if (border != null) {
                int atBorder = border.atWhichBorder(value);
                if (atBorder != DynamicAnimBorder.BORDER_NONE && isMovingToward(velocity, atBorder)) {
                    // The run ends only when speed is below acceleration divided by one frame
                    // duration: with stored acceleration 2000, the limit is 2000 / 16.67, about
                    // 120.
                    return Math.abs(velocity) < Math.abs(acceleration) / FRAME_DURATION;
                }
            }

            return false;
        }
    }
}
