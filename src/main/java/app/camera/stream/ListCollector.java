package app.camera.stream;

import java.util.List;

import app.camera.CaptureSurface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Collects each capture surface that an encoder has ready into its list. */
public final class ListCollector implements Function1<CaptureSurface, Unit> {
    public final List<CaptureSurface> surfaces;

    public ListCollector(List<CaptureSurface> surfaces) {
        this.surfaces = surfaces;
    }

    @Override
    public Unit invoke(CaptureSurface surface) {
        surfaces.add(surface);
        return Unit.INSTANCE;
    }
}
