/*
 * Single shared factory that creates each renderer on first request and reuses it afterwards, so
 * each image is loaded and scaled once. Ground renderers are keyed by roads and rails definitions,
 * vehicles by VehicleKey, signs and decorations by image name. The counter and crash renderers are
 * single instances made lazily. The context of the first request is the one a renderer is built
 * with.
 */
package cz.ixvorix.krizovatky.android.view.renderer;

import android.content.Context;

import cz.ixvorix.krizovatky.android.engine.Decoration;
import cz.ixvorix.krizovatky.android.engine.Junction;
import cz.ixvorix.krizovatky.android.engine.Sign;
import cz.ixvorix.krizovatky.android.engine.Vehicle;

import ma.util.android.tools.MicroCache;

public class RendererFactory {

    /**
     * Created eagerly; the private constructor prevents any other instance.
     */
    private static final RendererFactory instance = new RendererFactory();

    private MicroCache<String, GroundRenderer> groundRendererCache = new MicroCache<String, GroundRenderer>();

    private MicroCache<VehicleKey, VehicleRenderer> vehicleRendererCache = new MicroCache<VehicleKey, VehicleRenderer>();

    private MicroCache<String, SignRenderer> signRendererCache = new MicroCache<String, SignRenderer>();
    private MicroCache<String, DecorRenderer> decorRendererCache = new MicroCache<String, DecorRenderer>();

    private CounterRenderer counterRenderer ;
    private CrashRenderer crashRenderer;

    private RendererFactory() {}

    public static RendererFactory getInstance() {
        return instance;
    }


    public GroundRenderer getGroundRenderer(final Context context, final Junction junction) {
        // The key always includes the rails definition, even when hasRails is false and
        // GroundRenderer leaves it out of the file name.
        String key = junction.getRoadsDef() + "_" +junction.getRailsDef();
        GroundRenderer groundRenderer = groundRendererCache.get(key);
        if (groundRenderer == null) {
            groundRenderer = new GroundRenderer(context, junction);
            groundRendererCache.put(key, groundRenderer);
        }
        return groundRenderer;
    }

    /**
     * A new key per call; the lookup depends on VehicleKey equality, not identity.
     */
    public VehicleRenderer getVehicleRenderer(final Context context, final Vehicle vehicle) {
        final VehicleKey key = new VehicleKey(vehicle);
        VehicleRenderer vehicleRenderer = vehicleRendererCache.get(key);
        if (vehicleRenderer == null) {
            vehicleRenderer = new VehicleRenderer(context, vehicle);
            vehicleRendererCache.put(key, vehicleRenderer);
        }
        return vehicleRenderer;
    }

    /**
     * Keyed by image only, so the size comes from the first sign seen with that image.
     */
    public SignRenderer getSignRenderer(final Context context, final Sign sign)  {
        SignRenderer signRenderer = signRendererCache.get(sign.getImage());
        if (signRenderer == null) {
            signRenderer = new SignRenderer(context, sign);
            signRendererCache.put(sign.getImage(), signRenderer);
        }
        return signRenderer;
    }

    public DecorRenderer getDecorRenderer(final Context context, final Decoration decor)  {
        DecorRenderer renderer = decorRendererCache.get(decor.getImage());
        if (renderer == null) {
            renderer = new DecorRenderer(context, decor);
            decorRendererCache.put(decor.getImage(), renderer);
        }
        return renderer;
    }

    /**
     * Built with this call's context on the first call and returned unchanged afterwards.
     */
    public CounterRenderer getCounterRenderer(final Context context)  {
        if (counterRenderer == null) {
            counterRenderer = new CounterRenderer(context);
        }
        return counterRenderer;
    }

    public CrashRenderer getCrashRenderer(final Context context) {
        if (crashRenderer == null) {
            crashRenderer = new CrashRenderer(context);
        }
        return crashRenderer;
    }

    /**
     * Wraps the vehicle id; without an id it falls back to vehicle.toString(), so such vehicles
     * share a renderer only when those strings are equal.
     */
    private static class VehicleKey {
        private String id;

        private VehicleKey(Vehicle vehicle) {
            this.id = vehicle.getVehicleId();
            if (this.id == null)  {
                this.id = vehicle.toString();
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            VehicleKey that = (VehicleKey) o;

            // Keys are equal exactly when their id strings are equal, with null treated as equal
            // only to null.
            if (id != null ? !id.equals(that.id) : that.id != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: equal ids give equal hashes, and null hashes to 0.
            return id != null ? id.hashCode() : 0;
        }
    }

}
