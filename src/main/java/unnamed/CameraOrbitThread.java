/*
 * Drives an orbiting 3D map camera on its own thread. The input methods zoom, pan and the two
 * rotations change the eye position, target and angles while holding this object's monitor, and
 * mark needsUpdate. The run loop wakes about every 50 ms, keeps the eye at least 60 units above
 * the terrain, recomputes heightOffset and calls updateView, which derives the target and pushes
 * eye and target to the renderer and the tile layer. Pausing uses the separate lock object, and
 * unpause wakes the loop; stop ends the loop after its current pass.
 */
package unnamed;

import android.os.SystemClock;

import com.obdera.oruxmaps.gl.MapTileLayer;

public class CameraOrbitThread implements Runnable {
    /**
     * Static, so every instance shares it: the eye's height above the ground, which also scales
     * pan steps and the orbit radius.
     */
    public static float heightOffset;
    public final Vector3 position = new Vector3(0, 0, 0);
    public final Vector3 target = new Vector3(300, 0, 0);
    public final Vector3 scratch = new Vector3();
    public final Object lock = new Object();
    public final MapTileLayer glView;
    public final HeightMapGlRenderer camera;
    public float azimuth = (float) Math.PI/2;
    public float elevation = 3.9f;
    /**
     * Evaluated at field initialisation, before the constructor moves position, so it is the
     * distance from the origin to (300,0,0), which is 300.
     */
    public float radius = (float) Math.sqrt(target.distanceSquared(position));
    public boolean needsUpdate = true;
    public boolean running = true;
    public boolean paused = false;
    public CameraOrbitThread(HeightMapGlRenderer camera, MapTileLayer glView, float initialX, float initialZ, float initialHeight) {
        this.camera = camera;
        this.glView = glView;
        this.position.x = initialX;
        this.position.z = initialZ;
        heightOffset = initialHeight;
    }

    /**
     * Moves eye and target together along the unit view direction, so their separation is
     * unchanged; for example direction 10 shifts both 10 units toward where the camera looks.
     */
    public synchronized void zoom(float direction) {
        scratch.copyFrom(target);
        scratch.subtract(position);
        scratch.normalize();
        scratch.scale(direction);
        position.addVector(scratch);
        target.addVector(scratch);
        needsUpdate = true;
    }

    public synchronized void pan(float dx, float dz) {
        if (dx != 0 || dz != 0) {
            scratch.setZero();
            // The step grows with altitude: at heightOffset 500 a dx of 1 moves one unit, and at
            // 1000 it moves two.
            scratch.add(dx * heightOffset / 500, 0, dz * heightOffset / 500);
            position.addVector(scratch);
            target.addVector(scratch);
            needsUpdate = true;
        }
    }

    public void unpause() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    public synchronized void rotateAzimuth(float amount) {
        if (amount != 0) {
            azimuth += amount;
            // Wraps azimuth back into 0..2π with a single correction, which is enough while each
            // amount stays below 2π in size.
            if (azimuth > (float) Math.PI * 2) {
                azimuth -= (float) Math.PI * 2;
            } else if (azimuth < 0) {
                azimuth += (float) Math.PI * 2;
            }

            // Puts the eye at radius from the target, opposite the direction that updateView casts
            // from the eye, so the camera turns around a fixed target.
            float flatDist = (float) Math.cos(elevation);
            scratch.set(-flatDist * (float) Math.cos(azimuth), -(float) Math.sin(elevation), -flatDist * (float) Math.sin(azimuth));
            scratch.scale(radius);
            scratch.addVector(target);
            position.copyFrom(scratch);
            needsUpdate = true;
        }
    }

    public synchronized void rotateElevation(float amount) {
        if (amount != 0) {
            elevation += amount;
            needsUpdate = true;
            // Keeps elevation in 3.2..4.3 radians, where sin is negative (about -0.06 to -0.92),
            // so the view always points downward; near π the sine tends to 0 and the radius in
            // updateView would grow without bound.
            if (elevation > 4.3f) {
                elevation = 4.3f;
            } else if (elevation < 3.2f) {
                elevation = 3.2f;
            }
        }
    }

    public synchronized void pauseView() {
        glView.pause();
    }

    /**
     * Recomputes the view straight after the layer resumes, without waiting for the loop.
     */
    public synchronized void resumeView() {
        glView.resume();
        updateView();
    }

    public final synchronized void updateView() {
        float flatDist = (float) Math.cos(elevation);
        float height = (float) Math.sin(elevation);
        scratch.set(
                flatDist * (float) Math.cos(azimuth),
                height,
                flatDist * (float) Math.sin(azimuth));
        // The radius is chosen so the target ends up heightOffset below the eye, at ground level.
        // For example, with elevation 3.9 (sin about -0.69) and heightOffset 60, the radius is
        // about 87.
        radius = Math.abs(heightOffset / height);
        scratch.scale(radius);
        scratch.addVector(position);
        target.copyFrom(scratch);
        // Both the renderer and the tile layer receive the same eye position, so they stay in
        // step; clearing needsUpdate stops the loop from redrawing until the next input.
        camera.setEye(position.x, position.y, position.z);
        camera.setTarget(target.x, target.y, target.z);

        glView.updateView(position.x, position.y, position.z, azimuth);
        needsUpdate = false;
    }

    @Override
    public void run() {
        // Sets the starting eye height once, before the loop runs and outside any lock, as the
        // ground height plus the initial offset.
        position.y = glView.heightAt(position.x, position.z) + heightOffset;

        while (running) {
            long startMs = SystemClock.uptimeMillis();

            synchronized (this) {
            if (needsUpdate) {
                float groundHeight = glView.heightAt(position.x, position.z);
                // Raises the eye to at least 60 above the terrain. heightOffset is then re-read
                // from the real altitude, so later pans and radii follow the ground.
                if (position.y < groundHeight + 60) {
                    position.y = groundHeight + 60;
                }
                heightOffset = (position.y - groundHeight);
                updateView();
            }
            }

            long endMs = SystemClock.uptimeMillis();
            long timeSpent = endMs - startMs;
            // Pads each pass to at least 50 ms, about 20 updates a second; for example, 12 ms of
            // work leads to a 38 ms sleep.
            if (timeSpent < 50) {
                try {
                    Thread.sleep(50 - timeSpent);
                } catch (InterruptedException e) {
                    //okay to ignore
                }
            }

            // Waits on lock outside the synchronized(this) block, so input methods can still run
            // while paused; the while loop repeats the wait after any wake-up that leaves paused
            // set.
            synchronized (lock) {
                if (paused) {
                    while (paused) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Only clears the flag: the loop exits after finishing its current pass and sleep, and if it
     * is paused, only once it is unpaused.
     */
    public void stop() {
        this.running = false;
    }
}
