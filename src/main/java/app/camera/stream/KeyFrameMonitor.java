/*
 * Runs as a coroutine body that keeps asking the NDI handler whether a key frame is needed for the
 * encoder's profile and, when it is, makes the encoder produce one. create() builds a fresh
 * instance and stores the scope. invokeSuspend then loops until that scope is no longer active.
 * invoke runs the same loop directly on the scope passed in. The loop body has no suspension
 * point, so it holds its thread until the scope's job is cancelled.
 */
package app.camera.stream;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

@DebugMetadata(c = "com.norteza.ndi.hxcam.ndi.VideoEncoder$startYieldKeyFrameMonitor$1", f = "VideoEncoder.kt", l = {}, m = "invokeSuspend")
public final class KeyFrameMonitor extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    // Set only by create(); invokeSuspend casts it to CoroutineScope and reads it.
    public Object scope;
    public final VideoEncoder encoder;

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
        Continuation continuation = completion;
        Intrinsics.checkNotNullParameter(continuation, "completion");
        VideoEncoder encoder = this.encoder;
        continuation.getContext();
        Unit unit = Unit.INSTANCE;
        ResultKt.throwOnFailure(unit);
        // invoke uses the scope passed in directly, while invokeSuspend reads the scope field that create() stores.
        CoroutineScope coroutineScope = scope;
        // Polls the NDI sender for key frame requests while the scope is active.
        while (CoroutineScopeKt.isActive(coroutineScope)) {
            try {
                // Asks the handler on each pass; a true answer triggers yieldKeyFrame at once.
                if (encoder.ndiHandler.needKeyFrame(1000, encoder.profileId)) {
                    encoder.yieldKeyFrame();
                }
            } catch (Throwable e) {
                // The throwable is caught, so one failed poll does not end the loop.
                ResultKt.createFailure(e);
            }
        }
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        // isActive turns false once the scope's job is cancelled or complete; that is the only way
        // out of this loop.
        while (CoroutineScopeKt.isActive(coroutineScope)) {
            try {
                VideoEncoder encoder = this.encoder;
                if (encoder.ndiHandler.needKeyFrame(1000, encoder.profileId)) {
                    this.encoder.yieldKeyFrame();
                }
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
        }
        return Unit.INSTANCE;
    }

    // The 2 is the lambda's arity: a CoroutineScope and a Continuation.
    public KeyFrameMonitor(VideoEncoder videoEncoder, Continuation continuation) {
        super(2, continuation);
        this.encoder = videoEncoder;
    }

    @Override
    public final Continuation<Unit> create(Object scope, Continuation<?> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        KeyFrameMonitor keyFrameMonitor = new KeyFrameMonitor(encoder, completion);
        keyFrameMonitor.scope = scope;
        return (Continuation<Unit>) (Continuation) keyFrameMonitor;
    }
}
