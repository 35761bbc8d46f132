/*
 * Watches a bound animation's updates and ends, and turns contact with a min or max border into
 * sticking, bouncing or rebounding. Both listener methods forward to currentState, one of four
 * state objects. Idle watches for a crossing or a push into a border, rebound restarts a run from
 * the crossed border, stick hands a moving border contact to bounce, and bounce reverses and damps
 * the velocity and restarts the run. Transitions that need a new run cancel the animation, because
 * onAnimationEnd forwards only cancelled ends. reset returns to idle and clears the bounce count.
 */
package miui.animation.physics;

public class DynamicAnimBorder implements DynamicAnimation.OnAnimationEndListener,
        DynamicAnimation.OnAnimationUpdateListener {
    public static final int BORDER_NONE = -1;
    public static final int BORDER_MIN = 0;
    public static final int BORDER_MAX = 1;
    /**
     * Subtracted from the bounce factor once per earlier bounce since the last reset.
     */
    private static final float BOUNCE_STEP = 0.05f;

    /**
     * Until set, each border is the most extreme float, so no finite value counts as beyond it.
     */
    private float minBorder = -Float.MAX_VALUE;
    private float maxBorder = Float.MAX_VALUE;
    /**
     * The default factor of 1 keeps full reversed speed on the first bounce.
     */
    private float minBounce = 1f;
    private float maxBounce = 1f;

    private int bounceCount;
    private IStateTask idleState = new IStateTask() {
        @Override
        public void doUpdate(DynamicAnimation animation, float value, float velocity) {
            int atBorder = atWhichBorder(value);
            if (atBorder == BORDER_NONE) {
                // Past a border without touching it exactly: switch to rebound and cancel, so
                // rebound's doEnd restarts the run at the border.
                if (beyondBorder(value) != BORDER_NONE) {
                    currentState = reboundState;
                    animation.cancel();
                }
            } else {
                // Only a velocity pushing outward (positive at max, negative at min) moves to
                // stick, and stick handles this same frame at once.
                if ((atBorder == BORDER_MAX && velocity > 0f)
                        || (atBorder == BORDER_MIN && velocity < 0)) {
                    currentState = stickState;
                    stickState.doUpdate(animation, value, velocity);
                }
            }
        }

        @Override
        public void doEnd(DynamicAnimation animation, float value, float velocity) {
            reset();
        }
    };

    private IStateTask reboundState = new IStateTask() {
        @Override
        public void doUpdate(DynamicAnimation animation, float value, float velocity) {
            // Reset to idle and let idle judge this frame.
            reset();
            currentState.doUpdate(animation, value, velocity);
        }

        @Override
        public void doEnd(DynamicAnimation animation, float value, float velocity) {
            currentState = stickState;

            float startVal;
            // A value not below min is treated as beyond max.
            if (beyondBorder(value) == BORDER_MIN) {
                startVal = minBorder;
            } else {
                startVal = maxBorder;
            }
            // Restarts the run from the crossed border with the state already set to stick.
            animation.setStartValue(startVal).start();
        }
    };

    private IStateTask stickState = new IStateTask() {
        @Override
        public void doUpdate(DynamicAnimation animation, float value, float velocity) {
            int atBorder = atWhichBorder(value);
            // Still moving at the border: switch to bounce and cancel, so bounce's doEnd starts
            // the reversed run.
            if (atBorder != BORDER_NONE && !animation.isAtEquilibrium(value, velocity)) {
                currentState = bounceState;
                animation.cancel();
            } else if (atBorder == BORDER_NONE) {
                // Off the border again, so return to idle and let it judge this frame.
                updateState(animation, value, velocity);
            } else {
                // At rest on a border: back to idle without handing this frame on, since idle would
                // hand it back here.
                reset();
            }
        }

        @Override
        public void doEnd(DynamicAnimation animation, float value, float velocity) {
            reset();
        }
    };

    private IStateTask bounceState = new IStateTask() {
        @Override
        public void doUpdate(DynamicAnimation animation, float value, float velocity) {
            updateState(animation, value, velocity);
        }

        @Override
        public void doEnd(DynamicAnimation animation, float value, float velocity) {
            // Float.MIN_VALUE marks a value at neither border; then nothing bounces and the state
            // resets.
            float bounceFactor = getBounceValue(value);
            if (bounceFactor == Float.MIN_VALUE) {
                reset();
                return;
            }
            // With factor 0.8 and bounceCount 2, the factor becomes 0.7, and a negative result is
            // clamped to 0.
            bounceFactor -= bounceCount * BOUNCE_STEP;
            bounceCount++;
            if (bounceFactor < 0) {
                bounceFactor = 0;
            }
            // Reverses and scales the velocity: 1000 with factor 0.7 becomes -700.
            velocity = -velocity * bounceFactor;

            // If the damped velocity already counts as at rest, stop in idle; otherwise restart
            // from the current value in idle with that velocity.
            if (animation.isAtEquilibrium(value, velocity)) {
                // Stop animation directly because velocity is very small
                reset();
            } else {
                currentState = idleState;
                animation.setStartVelocity(velocity).start();
            }
        }
    };

    /**
     * Starts idle; every transition writes this field, and reset puts it back to idle.
     */
    private IStateTask currentState = idleState;

    private DynamicAnimBorder() {

    }

    private void updateState(DynamicAnimation animation, float value, float velocity) {
        reset();
        currentState.doUpdate(animation, value, velocity);
    }

    public static DynamicAnimBorder create() {
        return new DynamicAnimBorder();
    }

    /**
     * Values below 0 give 0 and above 1 give 1; values between are square-rooted, so 0.25 is
     * stored as 0.5.
     */
    private float clampBounce(float bounce) {
        if (bounce < 0) return 0;
        if (bounce > 1) return 1;
        return (float) Math.sqrt(bounce);
    }

    private float getBounceValue(float value) {
        int atBorder = atWhichBorder(value);
        if (atBorder == BORDER_MIN) {
            return minBounce;
        } else if (atBorder == BORDER_MAX) {
            return maxBounce;
        } else {
            return Float.MIN_VALUE;
        }
    }

    private void reset() {
        bounceCount = 0;
        currentState = idleState;
    }

    // -1, not at border
    // 0, at min border
    // 1, at max border
    public int atWhichBorder(float value) {
        // Exact float equality: a value that is only near a border counts as at no border.
        if (value == minBorder) {
            return BORDER_MIN;
        } else if (value == maxBorder) {
            return BORDER_MAX;
        } else {
            return BORDER_NONE;
        }
    }

    // -1, not over border
    // 0, over min border
    // 1, over max border
    public int beyondBorder(float value) {
        // Min is tested first; with the default borders, no finite value is beyond either one.
        if (value < minBorder) {
            return BORDER_MIN;
        } else if (value > maxBorder) {
            return BORDER_MAX;
        } else {
            return BORDER_NONE;
        }
    }

    /**
     * Registers for both update and end events, and hands itself to an animation that implements
     * INeedBorderRef; a single border object keeps one state, so binding it to several animations
     * shares that state.
     */
    public DynamicAnimBorder bind(DynamicAnimation animation) {
        animation.addUpdateListener(this);
        animation.addEndListener(this);
        if (animation instanceof INeedBorderRef) {
            ((INeedBorderRef) animation).setBorder(this);
        }
        return this;
    }

    @Override
    public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
        // Ends that were not cancelled are ignored, leaving the state as it was.
        if (canceled) {
            currentState.doEnd(animation, value, velocity);
        }
    }

    @Override
    public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
        currentState.doUpdate(animation, value, velocity);
    }

    public DynamicAnimBorder setBorder(int type, float border) {
        // BORDER_MIN sets the lower border and any larger type sets the upper one; BORDER_NONE or
        // lower changes nothing.
        if (type == BORDER_MIN) {
            minBorder = border;
        } else if (type > BORDER_MIN) {
            maxBorder = border;
        }
        return this;
    }

    // bounceVel = 0, no bounce
    // bounceVel > 0 && bounceVel <= 1, bouncing
    public DynamicAnimBorder setBounce(int type, float bounceVel) {
        // The same type rule as setBorder applies after clamping.
        bounceVel = clampBounce(bounceVel);
        if (type == BORDER_MIN) {
            minBounce = bounceVel;
        } else if (type > BORDER_MIN) {
            maxBounce = bounceVel;
        }
        return this;
    }

    private interface IStateTask {
        void doUpdate(DynamicAnimation animation, float value, float velocity);
        void doEnd(DynamicAnimation animation, float value, float velocity);
    }
}
