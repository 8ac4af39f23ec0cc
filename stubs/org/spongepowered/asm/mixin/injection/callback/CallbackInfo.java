// Stand-in for Mixin's callback handle (org.spongepowered.asm.mixin.injection.callback
// .CallbackInfo): cancelling skips the rest of the target method.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private boolean cancelled;

    /**
     * Never throws here; Mixin's throws CancellationException when the injection is not
     * cancellable.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
