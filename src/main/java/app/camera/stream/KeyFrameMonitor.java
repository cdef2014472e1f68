package app.camera.stream;

import d.a.z;

import f.h.j.a.h;
import f.j.b.p;

@f.h.j.a.e_2(c = "com.norteza.ndi.hxcam.ndi.VideoEncoder$startYieldKeyFrameMonitor$1", f = "VideoEncoder.kt", l = {}, m = "invokeSuspend")
public final class KeyFrameMonitor extends h implements p<z, f.h.d_2<? super f.e_2>, Object> {
    public Object scope;
    public final VideoEncoder encoder;

    @Override
    public final Object c(Object scope, Object completion) {
        f.h.d_2 continuation = (f.h.d_2) completion;
        f.j.c.g.d(continuation, "completion");
        VideoEncoder encoder = this.encoder;
        continuation.g();
        f.e_2 unit = f.e_2.a;
        b.c.a.a.a.e0(unit);
        // c uses the scope passed in directly, while f reads the scope field that a() stores.
        z coroutineScope = (z) scope;
        // Polls the NDI sender for key frame requests while the scope is active.
        while (b.c.a.a.a.D(coroutineScope)) {
            try {
                if (encoder.ndiHandler.needKeyFrame(1000, encoder.profileId)) {
                    encoder.yieldKeyFrame();
                }
            } catch (Throwable th) {
                b.c.a.a.a.m(th);
            }
        }
        return unit;
    }

    @Override
    public final Object f(Object result) {
        b.c.a.a.a.e0(result);
        z coroutineScope = (z) this.scope;
        while (b.c.a.a.a.D(coroutineScope)) {
            try {
                VideoEncoder encoder = this.encoder;
                if (encoder.ndiHandler.needKeyFrame(1000, encoder.profileId)) {
                    this.encoder.yieldKeyFrame();
                }
            } catch (Throwable th) {
                b.c.a.a.a.m(th);
            }
        }
        return f.e_2.a;
    }

    public KeyFrameMonitor(VideoEncoder videoEncoder, f.h.d_2 continuation) {
        super(2, continuation);
        this.encoder = videoEncoder;
    }

    @Override
    public final f.h.d_2<f.e_2> a(Object scope, f.h.d_2<?> completion) {
        f.j.c.g.d(completion, "completion");
        KeyFrameMonitor keyFrameMonitor = new KeyFrameMonitor(encoder, completion);
        keyFrameMonitor.scope = scope;
        return (f.h.d_2<f.e_2>) (f.h.d_2) keyFrameMonitor;
    }
}
