/*
 * Opens the game archives, loads one level into native code and draws one of three scenes onto a
 * SurfaceView: the shared world scene (mode 0), a looping skinned walk (mode 1) or a scripted door
 * close (mode 2). UI callbacks do not touch the native scene directly. They post work to one
 * HandlerThread, which owns the catalogue, level and preview handles and re-posts the frame
 * runnable every 33 ms. Camera and touch state are shared between the UI and render threads under
 * cameraLock. A generation counter retires scene requests that newer mode changes or surface
 * events have made stale. Each stage writes JSON diagnostics into the cache directory.
 */
package dev.metro2033.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Acts as its own SurfaceHolder.Callback, so surface size changes and destruction drive scene
 * rebuilds and teardown on the render thread.
 */
public final class ResearchViewerActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * LEVEL keeps backslash separators. ensureData opens the level's companion files by appending
     * .geom_pc, .bin and .nxcform_pc to it.
     */
    private static final String HUMAN = "dynamic/human/melnik", IDLE = "human/ai/free_stand_0", WALK = "human/ai/free_walk_med_fwd_0", DOOR = "dynamic/objects/door/vdnh/door_vdnh_cy_03", CLOSE = "object/door/vdnh_door_cy_02_03/close", LEVEL = "content\\maps\\l00_intro\\level";
    /**
     * Native scene calls in this class are posted to this thread's looper. The Handler for it is
     * created in onCreate.
     */
    private final HandlerThread renderThread = new HandlerThread("Visible Vulkan scene");
    /**
     * now() is treated as milliseconds here: frame deltas are scaled by 0.001 to seconds, and
     * sound calls multiply it by 1000.
     */
    private final SceneGameClock gameClock = new SceneGameClock();
    private final SceneTouchInput touchInput = new SceneTouchInput();
    /**
     * Chooses between the collision-driven player and the free camera. The UI thread toggles it
     * and camera() reads it on the render thread.
     */
    private volatile boolean walking = true;
    private Handler render;
    private volatile boolean paused;
    private SurfaceView view;
    private GameArchiveSource source;
    /**
     * Native handles, where zero means not loaded. A nonzero catalogue marks ensureData as done.
     * preview belongs to the current scene and closePreview sets it back to zero.
     */
    private long catalogue, level, preview, wallStart;
    /**
     * Lazy-load flags touched only on the render thread. They outlive closePreview, so rebuilding
     * a scene does not reload models or sounds.
     */
    private boolean humanLoaded, doorLoaded, staticLoaded, audioPrepared;
    private boolean audioPlaying;
    private Button audioButton;
    /**
     * humanFrames is the walk clip length and serves as the modulus for the mode 1 frame index.
     */
    private int humanFrames, idleFrames;
    /** The render calls' preview edge, worked out once for this device. */
    private int previewEdge;
    /**
     * The last mode the user asked for. surfaceChanged and the reset tab rebuild this mode.
     */
    private volatile int requestedMode;
    /**
     * select, surfaceChanged, surfaceDestroyed and onDestroy each increment this. A posted build
     * runs, and keeps its preview, only while its token still equals it, so the newest request
     * wins.
     */
    private volatile int generation;
    private TextView title, detail;
    private Surface surface;
    private volatile boolean destroyed;
    private long startTick;
    /**
     * Walking-step cost counters accumulated in camera() and published in visible-player.json.
     */
    private long walkUpdates, walkNanos, walkMaximumNanos;
    /**
     * Game-clock time of the previous frame. It is reset whenever a scene becomes ready, so the
     * first delta does not include loading or paused time.
     */
    private long lastFrameTime;
    /**
     * Per-report timestamps that throttle the cache-file writes in the frame loop.
     */
    private long lastSourceReport;
    private long lastAudioReport;
    private long lastAnimationReport;
    private long lastWorldReport;
    private long lastPlayerReport;
    private long lastDoorReport;
    private boolean collisionLoaded;
    /**
     * 65535 is the value camera() and currentView() send in the entity slot when not walking.
     * ensureData replaces it with the player entity read from the collision data.
     */
    private int playerEntity = 65535;
    private final Object cameraLock = new Object();
    /**
     * Starting eye position; resetCamera writes the same values.
     */
    private float x = 290f, y = 5f, z = -130f, yaw, pitch;
    /**
     * One-shot world-scene steps: actors added, idle motion started, startup scripts booted (with
     * false) and world sound sources prepared.
     */
    private boolean cameraDirty = true, worldActorsLoaded, humanWorldAnimationStarted, worldScriptsPrepared, worldAudioSources;
    private android.content.BroadcastReceiver weaponProbeReceiver;
    /**
     * -1 means nothing is queued. The mode 0 frame consumes both values and sets them back to -1.
     */
    private volatile int pendingWeaponProbe = -1, pendingWeaponTarget = -1;
    private float lastX, lastY;
    /**
     * Id of the finger that steers the view, or -1 when none is down.
     */
    private int lookPointer = -1;
    private org.json.JSONObject worldActorInfo;
    /**
     * Mode of the preview currently drawn, or -1 after closePreview.
     */
    private int activeMode = -1;
    /**
     * Asks the next walking step to respawn the player at the spawn yaw. That step clears it.
     */
    private volatile boolean resetPlayer;
    /**
     * Only debuggable builds honour the extra. It is removed after reading, so a re-delivered
     * intent does not queue the probe twice; 23304 applies only if the extra is not an int.
     */
    private void readWeaponProbe(Intent intent) {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0&&intent.hasExtra("research_weapon_probe")){pendingWeaponProbe=intent.getIntExtra("research_weapon_probe",23304);intent.removeExtra("research_weapon_probe");}
    }
    /**
     * Only the weapon probe is read from new intents. setIntent is not called, so the research_*
     * extras read in createScene still come from the launch intent.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);readWeaponProbe(intent);}
    /**
     * Builds the whole UI in code. The render Handler exists before the SurfaceView is added, so
     * surface callbacks always find it.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        readWeaponProbe(getIntent());
        previewEdge = PreviewBudget.forDevice(this);
        if((getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0){
            weaponProbeReceiver=new android.content.BroadcastReceiver(){@Override public void onReceive(android.content.Context c,Intent i){
                // A broadcast without a target leaves -1, which makes the frame loop call
                // probeWorldWeaponShot rather than probeWorldWeaponAt.
                pendingWeaponTarget=i.getIntExtra("target",-1);pendingWeaponProbe=i.getIntExtra("weapon",23304);}};
            android.content.IntentFilter f=new android.content.IntentFilter("dev.metro2033.launcher.PROBE_WEAPON");
            // Debug-only receiver for weapon probe broadcasts.
            if(Build.VERSION.SDK_INT>=33)registerReceiver(weaponProbeReceiver,f,Context.RECEIVER_EXPORTED);else registerReceiver(weaponProbeReceiver,f);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // The thread must be started first, since getLooper waits for its looper to exist.
        renderThread.start();
        render = new Handler(renderThread.getLooper());
        // collisionLoaded is still false here, so this only aims the free camera.
        resetCamera();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // Lets several on-screen controls be held at the same time.
        root.setMotionEventSplittingEnabled(true);
        setContentView(root);
        view = new SurfaceView(this); root.addView(view, new FrameLayout.LayoutParams(-1,-1)); view.getHolder().addCallback(this);
        // Keep the software Vulkan output at the screen's proportions.
        int targetWidth = 960;
        // The buffer height follows the display's aspect ratio at a width of 960, with a floor of
        // 320. For example, 1080×2400 gives round(960×2400/1080)=2133, while 2400×1080 gives 432.
        int adaptiveHeight = Math.max(320, Math.round(targetWidth * (float)getResources().getDisplayMetrics().heightPixels
            / getResources().getDisplayMetrics().widthPixels));
        view.getHolder().setFixedSize(targetWidth, adaptiveHeight);
        // One-finger look. Only the pointer that went down first steers, because moves are read by
        // its remembered id, and every event is consumed.
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) { lookPointer = event.getPointerId(0); lastX = event.getX(); lastY = event.getY(); return true; }
            if (action == MotionEvent.ACTION_MOVE && lookPointer >= 0) {
                int index = event.findPointerIndex(lookPointer);
                if (index >= 0) {
                    float touchX = event.getX(index), touchY = event.getY(index);
                    synchronized (cameraLock) {
                        // Turns by 0.003 rad per pixel. Pitch is clamped to ±1.45 rad, and a
                        // 100-pixel upward drag raises it by 0.3.
                        yaw += (touchX - lastX) * 0.003f;
                        pitch = Math.max(-1.45f, Math.min(1.45f, pitch - (touchY - lastY) * 0.003f));
                        cameraDirty = true;
                    }
                    // lastX and lastY stay outside the lock because only the UI thread uses them.
                    lastX = touchX; lastY = touchY;
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { lookPointer = -1; return true; }
            return true;
        });
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.VERTICAL); top.setPadding(dp(16), dp(9), dp(16), dp(7)); top.setBackgroundColor(0xa5111519);
        title = new TextView(this); title.setTextColor(0xffffc264); title.setTextSize(17); top.addView(title);
        detail = new TextView(this); detail.setTextColor(0xffffffff); detail.setTextSize(12); top.addView(detail);
        LinearLayout tabs = new LinearLayout(this);
        // Tab indices are dispatched in the click listener below. saveAudioState relabels the
        // index 3 button, which is why it is wider.
        String[] names = {"Пролог","Мельник","Дверь","Звук двери","Сброс","Сценарии","Назад"};
        for (int i = 0; i < names.length; i++) {
            final int choice = i; Button b = button(names[i]);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(i == 3 ? dp(111) : dp(92), dp(39)); p.setMargins(0, dp(6), dp(7), 0);
            tabs.addView(b, p);
            if (i == 3) audioButton = b;
            // Debug builds only: long-press the Melnik tab to queue a weapon probe.
            if (i == 1 && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                b.setOnLongClickListener(v -> { pendingWeaponProbe = 23304; return true; });
            }
            // Long-pressing the index 5 tab opens the signal dialog; showWorldSignal itself
            // returns early in non-debug builds.
            if (i == 5) b.setOnLongClickListener(v -> { showWorldSignal(); return true; });
            // Index 0 opens the world, 1 walks the human, 2 signals the door graph, 3 toggles the
            // door sound, 4 resets the camera and rebuilds the requested mode, 5 boots scripts,
            // and 6 closes the activity.
            b.setOnClickListener(v -> { if (choice == 2) playWorldDoor(); else if (choice == 1) playWorldHuman(); else if (choice == 0) select(0); else if (choice == 3) playDoorSound(); else if (choice == 4) { resetCamera(); select(requestedMode); } else if (choice == 5) startWorldScripts(); else finish(); });
        }
        top.addView(tabs); root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        LinearLayout controls = new LinearLayout(this); controls.setOrientation(LinearLayout.VERTICAL); controls.setPadding(dp(12), 0, 0, dp(12));
        // Each button owns one bit in touchInput: up 1, down arrow 2, left 4, right 8, Вверх 16,
        // Вниз 32. camera() reads bit 0x10 as the jump flag.
        String[][] labels = {{"↑", "Вверх", "Вниз"}, {"←", "↓", "→"}}; int[][] masks = {{1, 16, 32}, {4, 2, 8}};
        // Splitting lets two direction buttons be held at once, for example forward plus right.
        for (int row=0; row<2; row++) { LinearLayout line=new LinearLayout(this); line.setMotionEventSplittingEnabled(true); for(int col=0; col<3; col++) { Button b=button(labels[row][col]); int mask=masks[row][col]; LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(57), dp(44)); p.setMargins(0,dp(6),dp(6),0); line.addView(b,p);
            // Press and release are handled by hand and every event is consumed. CANCEL calls
            // cancel rather than set(false), so an interrupted press is reported separately.
            b.setOnTouchListener((v,event) -> { switch(event.getActionMasked()) { case MotionEvent.ACTION_DOWN: touchInput.set(mask,true,System.nanoTime()); v.setPressed(true); return true; case MotionEvent.ACTION_UP: touchInput.set(mask,false,System.nanoTime()); v.setPressed(false); return true; case MotionEvent.ACTION_CANCEL: touchInput.cancel(mask,System.nanoTime()); v.setPressed(false); return true; default: return true; } });
        } controls.addView(line);} root.addView(controls,new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.LEFT));
        Button use=button("Использовать"); FrameLayout.LayoutParams useParams=new FrameLayout.LayoutParams(dp(145),dp(44),Gravity.BOTTOM|Gravity.RIGHT); useParams.setMargins(0,0,dp(12),dp(68)); root.addView(use,useParams);
        use.setOnClickListener(v -> useWorld());
        Button mode = button("Ходьба / Полёт"); FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(dp(145),dp(44),Gravity.BOTTOM|Gravity.RIGHT); p.setMargins(0,0,dp(12),dp(12)); root.addView(mode,p);
        // Flips the mode and clears held keys, so a key held while flying does not carry into
        // walking. The help text is updated only while the world scene is shown.
        mode.setOnClickListener(v -> { walking ^= true; touchInput.reset(System.nanoTime()); synchronized (cameraLock) { cameraDirty = true; } if (activeMode == 0) status("ПРОЛОГ · VULKAN", walking?"Ходьба по исходной физической геометрии. Вверх — прыжок. Контроллер экспериментальный.":"Свободная камера: стрелки, Вверх/Вниз и обзор пальцем."); });
        // These ids are the ones the human and door actions use: 23300 is started by
        // playWorldHuman, and 57359 is the door signalled and sounded elsewhere.
        LinearLayout focus = new LinearLayout(this); int[] targets={23300,57359}; String[] focusNames={"К Мельнику","К двери"};
        for(int i=0;i<targets.length;i++){int actor=targets[i];Button b=button(focusNames[i]);focus.addView(b,new LinearLayout.LayoutParams(dp(112),dp(44)));b.setOnClickListener(v->focusActor(actor));}
        Button npc=button("К NPC"); focus.addView(npc,new LinearLayout.LayoutParams(dp(112),dp(44)));
        // Picks one job from movement.jobs. Status ranks are moving 0, planning 1, arrived 2 and
        // anything else 3; the lowest rank wins, and ties go to the lower entity id. For example,
        // jobs 7 arrived, 5 moving and 3 moving select 3. An empty list shows its message via
        // status.
        npc.setOnClickListener(v->render.post(()->{try{org.json.JSONObject report=new org.json.JSONObject(NativeBridge.worldAnimationReport(level)).optJSONObject("movement");if(report==null||report.getJSONArray("jobs").length()==0)throw new IllegalStateException("Сценарий ещё не запустил движение NPC.");int selected=-1;int rank=4;for(int i=0;i<report.getJSONArray("jobs").length();i++){org.json.JSONObject j=report.getJSONArray("jobs").getJSONObject(i);String s=j.getString("status");int e=j.getInt("entity");int r=s.equals("moving")?0:s.equals("planning")?1:s.equals("arrived")?2:3;if(r<rank||(r==rank&&(selected<0||e<selected))){rank=r;selected=e;}}focusActor(selected);}catch(Exception e){status("Движение NPC",e.getMessage());}}));
        FrameLayout.LayoutParams focusParams=new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);focusParams.setMargins(0,0,0,dp(12));root.addView(focus,focusParams);
        status("METRO 2033 · ПРОГРЕСС", "Подготовка исходных ресурсов…");
    }
    /**
     * Converts dp to pixels with rounding; dp(16) at density 2.75 gives 44.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} 
    private Button button(String t){Button b=new Button(this);b.setText(t);b.setTextSize(12);b.setAllCaps(false);b.setTextColor(Color.WHITE);GradientDrawable d=new GradientDrawable();d.setColor(0xd930353b);d.setCornerRadius(dp(7));b.setBackground(d);return b;}
    /**
     * Always runs on the UI thread and skips the update once destroyed, so views are not touched
     * after onDestroy.
     */
    private void status(String mainText,String sub){runOnUiThread(()->{if(!destroyed){title.setText(mainText);detail.setText(sub);}});}
    /**
     * Writes a .tmp sibling and then moves it over the target, so a reader of the cache file sees
     * either the previous or the complete new report.
     */
    private void saveReport(String name,String text)throws java.io.IOException{java.io.File target=new java.io.File(getCacheDir(),name);java.io.File temp=new java.io.File(getCacheDir(),name+".tmp");java.nio.file.Files.write(temp.toPath(),text.getBytes(StandardCharsets.UTF_8));java.nio.file.Files.move(temp.toPath(),target.toPath(),java.nio.file.StandardCopyOption.ATOMIC_MOVE,java.nio.file.StandardCopyOption.REPLACE_EXISTING);}

    /**
     * Aims from (290,5,-130) toward (235,-20,-160). With dx=-55, dy=-25 and dz=-30, that gives
     * yaw=atan2(-55,-30)≈-2.07 and pitch=atan2(-25,62.6)≈-0.38.
     */
    private void resetCamera() {
        synchronized (cameraLock) {
            x = 290f; y = 5f; z = -130f;
            float dx = 235f - x, dy = -20f - y, dz = -160f - z;
            yaw = (float) Math.atan2(dx, dz);
            pitch = (float) Math.atan2(dy, Math.sqrt(dx * dx + dz * dz));
            cameraDirty = true;
            // When walking with collision loaded, the view goes back to the player spawn instead:
            // pitch is zeroed and the next step reads the spawn yaw.
            if (collisionLoaded && walking) { resetPlayer = true; pitch = 0f; }
        }
        touchInput.reset(System.nanoTime());
    }

    /**
     * Advances input or physics by one step and returns 13 floats: the eye, a target one unit
     * along yaw and pitch, an up vector of (0,1,0), three fixed constants and an entity slot. It
     * holds cameraLock throughout, so the UI thread cannot change yaw mid-step.
     */
    private float[] camera(float seconds) {
        synchronized (cameraLock) {
            SceneTouchInput.Sample sample = touchInput.sample(System.nanoTime());
            // Caps a step at 0.1 s, so a 250 ms hitch moves the player as if only 100 ms had
            // passed.
            float stepSeconds = Math.min(seconds, 0.1f);
            // Axis equals the seconds the key was held within this sample divided by the step,
            // clamped to [-1,1]. Holding for 0.02 s of a 0.04 s step gives 0.5, and a zero step
            // gives 0.
            float forwardAxis = stepSeconds > 0f ? Math.max(-1f, Math.min(1f, sample.forwardSeconds / stepSeconds)) : 0f;
            float rightAxis = stepSeconds > 0f ? Math.max(-1f, Math.min(1f, sample.rightSeconds / stepSeconds)) : 0f;
            if (collisionLoaded && walking) {
                if (resetPlayer) try {
                    // A failure here becomes unchecked, so the frame loop's catch closes the
                    // preview instead of continuing with a bad yaw.
                    yaw = (float) new org.json.JSONObject(NativeBridge.levelPlayerInfo(level)).getDouble("spawnYaw");
                } catch (Exception problem) {
                    throw new IllegalStateException(problem);
                }
                long physicsStart = System.nanoTime();
                float[] position = NativeBridge.stepLevelPlayer(level, forwardAxis, rightAxis, yaw, pitch, stepSeconds,
                    ((sample.pressed | sample.held) & 0x10) != 0, resetPlayer);
                long elapsed = System.nanoTime() - physicsStart;
                walkNanos += elapsed;
                ++walkUpdates;
                walkMaximumNanos = Math.max(walkMaximumNanos, elapsed);
                resetPlayer = false;
                x = position[0]; y = position[1]; z = position[2];
                cameraDirty = true;
                // copyOf zero-fills slots beyond those the native step returned, and slot 12
                // carries the player entity.
                float[] result=java.util.Arrays.copyOf(position,13); result[12]=playerEntity; return result;
            }
            if (sample.forwardSeconds != 0f || sample.rightSeconds != 0f || sample.verticalSeconds != 0f) {
                // Free flight moves 18 units per held second along the yaw heading. At yaw 0,
                // holding forward for 0.5 s adds 9 to z.
                x = (float) (x + (Math.sin(yaw) * sample.forwardSeconds - Math.cos(yaw) * sample.rightSeconds) * 18.0);
                z = (float) (z + (Math.cos(yaw) * sample.forwardSeconds + Math.sin(yaw) * sample.rightSeconds) * 18.0);
                y += sample.verticalSeconds * 18f;
                cameraDirty = true;
            }
            return new float[]{x, y, z, x + (float) (Math.sin(yaw) * Math.cos(pitch)), y + (float) Math.sin(pitch),
                z + (float) (Math.cos(yaw) * Math.cos(pitch)), 0f, 1f, 0f, 1.0471976f, 0.1f, 3000f,
                walking ? playerEntity : 65535f};
        }
    }
    /**
     * Runs once and returns at once while catalogue is set. It loads level geometry, state and
     * collision, then writes two reports. Only after all of that succeeds are source, catalogue,
     * level and player published. On failure it closes the half-loaded level and the source and
     * rethrows, leaving catalogue 0 so the next call retries. The spawn yaw is stored with
     * resetPlayer, so the first walking step places the player.
     */
    private void ensureData()throws Exception{if(catalogue!=0)return;GameArchiveSource next=GameArchiveSource.open(this,getIntent());long nextLevel=0;try{long nextCatalogue=next.catalogue;nextLevel=NativeBridge.loadLevel(nextCatalogue,LEVEL,next.fdFor(LEVEL),next.fdFor(LEVEL+".geom_pc"));NativeBridge.loadLevelState(nextCatalogue,nextLevel,next.fdFor(LEVEL+".bin"));org.json.JSONObject collision=new org.json.JSONObject(NativeBridge.loadLevelCollision(nextCatalogue,nextLevel,next.fdFor(LEVEL+".nxcform_pc")));saveReport("visible-collision.json",collision.toString(2));saveReport("visible-resource-source.json",next.report().toString(2));
        int nextPlayer=collision.getJSONObject("player").getInt("entity");float spawnYaw=(float)collision.getJSONObject("player").getDouble("spawnYaw");
        source=next;catalogue=nextCatalogue;level=nextLevel;playerEntity=nextPlayer;synchronized(cameraLock){yaw=spawnYaw;pitch=0f;collisionLoaded=true;resetPlayer=true;}}catch(Exception e){if(nextLevel!=0)NativeBridge.closeLevel(nextLevel);next.close();throw e;}}
    /**
     * sceneActorCamera returns an eye followed by a target, and yaw and pitch are derived as in
     * resetCamera. Walking is switched off so physics does not pull the camera back, and the world
     * scene is opened if another mode is showing.
     */
    private void focusActor(int entity){render.post(()->{try{float[] camera=NativeBridge.sceneActorCamera(level,entity);walking=false;touchInput.reset(System.nanoTime());synchronized(cameraLock){x=camera[0];y=camera[1];z=camera[2];float dx=camera[3]-x,dy=camera[4]-y,dz=camera[5]-z;yaw=(float)Math.atan2(dx,dz);pitch=(float)Math.atan2(dy,Math.sqrt(dx*dx+dz*dz));cameraDirty=true;}if(activeMode!=0)select(0);}catch(Exception e){status("Объект сцены",e.getMessage());}});}
    /**
     * ensureAudio runs first so the door sound is prepared before the graph fires. & 0xffffffffL
     * keeps the low 32 bits of the clock, so 4294967297 becomes 1.
     */
    private void playWorldDoor(){render.post(()->{try{ensureAudio();
        NativeBridge.signalWorldGraph(catalogue,level,57359,0,3,2,gameClock.now()&0xffffffffL);}catch(Exception e){status("Дверь в сцене",e.getMessage());}});}
    /**
     * Works only in the world scene, because startSceneMotion needs that scene's preview handle.
     */
    private void playWorldHuman(){render.post(()->{try{if(activeMode!=0)return;
        // The world scene loads the model; the walk motion is loaded here on first use.
        if(!humanLoaded){humanFrames=new JSONObject(NativeBridge.loadMotion(catalogue,level,HUMAN,WALK,source.motionFd(WALK))).getJSONObject("motion").getInt("frames");humanLoaded=true;}
        NativeBridge.startSceneMotion(preview,level,23300,WALK,"default",1,false,gameClock.now()&0xffffffffL);focusActor(23300);status("ПРОЛОГ · VULKAN","Мельник: ходьба в общей сцене. Маршрут и ИИ ещё не подключены.");}catch(Exception e){status("Анимация в сцене",e.getMessage());}});}
    /**
     * Boots scripts with true. createScene boots them once with false when the world first opens.
     */
    private void startWorldScripts(){render.post(()->{try{if(activeMode!=0)return;
        String report=NativeBridge.bootWorldScripts(catalogue,level,gameClock.now()&0xffffffffL,true);
        java.nio.file.Files.write(new java.io.File(getCacheDir(),"visible-world-startup.json").toPath(),report.getBytes(StandardCharsets.UTF_8));
        status("ПРОЛОГ · СЦЕНАРИИ","Исходные StartGame и сигналы запущены. Неподдерживаемые действия сохраняют ожидающую работу.");
        }catch(Exception e){status("Сценарии мира",e.getMessage());}});}
    /**
     * Reachable only in debuggable builds. The name is trimmed, an empty name is ignored, and the
     * send runs on the render thread.
     */
    private void showWorldSignal(){if((getApplicationInfo().flags&android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)==0)return;
        android.widget.EditText input=new android.widget.EditText(this);input.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);input.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE|android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI);input.setSingleLine(true);input.setHint("Имя исходного сигнала");
        new android.app.AlertDialog.Builder(this).setTitle("Сигнал сценария · диагностика").setView(input).setNegativeButton("Отмена",null).setPositiveButton("Отправить",(dialog,which)->{
            final String signal=input.getText().toString().trim();if(signal.isEmpty())return;
            render.post(()->{try{String report=NativeBridge.sendWorldEngineSignal(level,signal);java.nio.file.Files.write(new java.io.File(getCacheDir(),"visible-world-signal.json").toPath(),report.getBytes(StandardCharsets.UTF_8));}catch(Exception e){status("Сигнал сценария",e.getMessage());}});
        }).show();}
    /**
     * Same layout as camera(), but it reads the current pose without consuming touch input or
     * stepping physics. useWorld uses it for its query.
     */
    private float[] currentView() {
        synchronized (cameraLock) {
            return new float[]{x, y, z, x + (float) (Math.sin(yaw) * Math.cos(pitch)), y + (float) Math.sin(pitch),
                z + (float) (Math.cos(yaw) * Math.cos(pitch)), 0f, 1f, 0f, 1.0471976f, 0.05f, 3000f,
                walking ? playerEntity : 65535f};
        }
    }
    /**
     * The accepted flag picks the hint to show; when accepted, script.motionStartedByEvent chooses
     * between the two result messages.
     */
    private void useWorld(){render.post(()->{try{if(activeMode!=0)return;ensureAudio();String report=NativeBridge.useWorldAt(catalogue,level,currentView(),gameClock.now()&0xffffffffL);org.json.JSONObject result=new org.json.JSONObject(report);java.nio.file.Files.write(new java.io.File(getCacheDir(),"visible-world-use.json").toPath(),result.toString(2).getBytes(StandardCharsets.UTF_8));if(!result.getBoolean("accepted"))status("ПРОЛОГ · VULKAN","Наведитесь на доступный объект и подойдите ближе.");
        else if(result.getJSONObject("script").getBoolean("motionStartedByEvent"))status("ПРОЛОГ · VULKAN","Исходный триггер Use запустил сценарий объекта.");else status("ПРОЛОГ · VULKAN","Триггер обработан; новая анимация не запущена.");}catch(Exception e){status("Использование объекта",e.getMessage());}});}
    /**
     * Loads the human model with its idle motion and the door model with its close motion, then
     * adds the door actor. It must run before createScene puts the human entry into
     * worldActorInfo. Setting doorLoaded lets ensureAudio and mode 2 skip reloading the door.
     */
    private void ensureWorldActors()throws Exception{if(worldActorsLoaded)return;
        NativeBridge.loadSkeletalModel(catalogue,level,HUMAN,source.archiveFds());idleFrames=new org.json.JSONObject(NativeBridge.loadMotion(catalogue,level,HUMAN,IDLE,source.motionFd(IDLE))).getJSONObject("motion").getInt("frames");
        NativeBridge.loadSkeletalModel(catalogue,level,DOOR,source.archiveFds());NativeBridge.loadMotion(catalogue,level,DOOR,CLOSE,source.motionFd(CLOSE));doorLoaded=true;
        worldActorInfo=new org.json.JSONObject();worldActorInfo.put("door",new org.json.JSONObject(NativeBridge.addSceneActor(level,57359,CLOSE,0)));worldActorsLoaded=true;}
    /**
     * Marks the clock not ready and clears held keys at once. On the render thread it drops any
     * queued frame, cancels level sounds and closes the old preview. It builds only if a surface
     * exists and no newer request has arrived; otherwise surfaceChanged later builds
     * requestedMode.
     */
    private void select(int mode) { gameClock.setSceneReady(false); requestedMode = mode; final int token = ++generation; touchInput.reset(System.nanoTime()); render.post(() -> { render.removeCallbacks(frame); if(audioPrepared)NativeBridge.cancelLevelSounds(level); closePreview(); if (!destroyed&&surface!=null&&token==generation) createScene(token, mode); }); }
    /**
     * Loads whatever the mode needs, creates the preview, runs one-time world steps and starts the
     * 33 ms frame loop. Every exception, and OutOfMemoryError, ends with the preview closed and a
     * status message.
     */
    private void createScene(int token, int mode) {
        status(mode==0?"ПРОЛОГ · VULKAN":mode==1?"МЕЛЬНИК · АНИМАЦИЯ":"ДВЕРЬ · ИСХОДНЫЙ СКРИПТ","Загрузка…");
        try { ensureData(); JSONObject report;
            if (mode == 0) {
                if(!staticLoaded){JSONObject assets=new JSONObject(NativeBridge.loadWorldVisuals(catalogue,level,source.archiveFds()));
                    java.nio.file.Files.write(new java.io.File(getCacheDir(),"visible-world-assets.json").toPath(),assets.toString(2).getBytes(StandardCharsets.UTF_8));
                    // Any failed model aborts the scene with staticLoaded still false, so the next
                    // attempt reloads the world visuals.
                    if(assets.getInt("failedModels")!=0)throw new IllegalStateException("Не загружены модели мира: "+assets.getInt("failedModels"));staticLoaded=true;}
                // staticLoaded is already true here, so this ensureAudio call also prepares the
                // world sound sources on the first world build.
                ensureWorldActors();ensureAudio();
                // camera(0) takes a zero-length step. Right after ensureData, resetPlayer is still
                // set, so this step places the player at spawn.
                report=new JSONObject(NativeBridge.renderTexturedLevel(catalogue,level,source.archiveFds(),surface,camera(0),previewEdge,false,-1));
            } else if(mode==1){
                if(!humanLoaded){NativeBridge.loadSkeletalModel(catalogue,level,HUMAN,source.archiveFds());humanFrames=new JSONObject(NativeBridge.loadMotion(catalogue,level,HUMAN,WALK,source.motionFd(WALK))).getJSONObject("motion").getInt("frames");humanLoaded=true;}
                report=new JSONObject(NativeBridge.renderSkinnedModel(catalogue,level,HUMAN,WALK,0,source.archiveFds(),surface,null,previewEdge,false,-1));
            } else {
                // Other level sounds are cancelled before the script motion starts, so the door
                // close plays alone.
                if(!doorLoaded){NativeBridge.loadSkeletalModel(catalogue,level,DOOR,source.archiveFds());NativeBridge.loadMotion(catalogue,level,DOOR,CLOSE,source.motionFd(CLOSE));doorLoaded=true;}ensureAudio();NativeBridge.cancelLevelSounds(level);
                startTick=new JSONObject(NativeBridge.beginScriptMotionAt(catalogue,level,57359,0,3,2,gameClock.now()&0xffffffffL)).getJSONObject("runtime").getLong("timeMs");
                report=new JSONObject(NativeBridge.renderScriptMotion(catalogue,level,0,source.archiveFds(),surface,previewEdge,false,-1));
            }
            // wallStart is the base for the mode 1 frame index and for mode 2's 1500 ms redraw
            // window.
            preview=report.getLong("handle"); activeMode=mode; wallStart=lastFrameTime=gameClock.now();
            // The idle motion needs the preview handle set just above, and it is started only once
            // per activity.
            if(mode==0&&!humanWorldAnimationStarted){JSONObject human=new JSONObject(NativeBridge.startSceneMotion(preview,level,23300,IDLE,"default",1,false,gameClock.now()&0xffffffffL));worldActorInfo.put("human",human);
                java.nio.file.Files.write(new java.io.File(getCacheDir(),"visible-world-actors.json").toPath(),worldActorInfo.toString(2).getBytes(StandardCharsets.UTF_8));humanWorldAnimationStarted=true;}
            if(mode==0&&!worldScriptsPrepared){java.nio.file.Files.write(new java.io.File(getCacheDir(),"visible-world-scripts.json").toPath(),NativeBridge.bootWorldScripts(catalogue,level,gameClock.now()&0xffffffffL,false).getBytes(StandardCharsets.UTF_8));worldScriptsPrepared=true;
                // Debug-only launch extras are removed after use, so rebuilding the world scene
                // does not boot scripts or resend the signal again.
                if((getApplicationInfo().flags&android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)!=0&&getIntent().hasExtra("research_engine_signal")){if(getIntent().getBooleanExtra("research_start_scripts",false)){getIntent().removeExtra("research_start_scripts");saveReport("visible-world-startup.json",NativeBridge.bootWorldScripts(catalogue,level,gameClock.now()&0xffffffffL,true));}
                    String signal=getIntent().getStringExtra("research_engine_signal");getIntent().removeExtra("research_engine_signal");
                    java.nio.file.Files.write(new java.io.File(getCacheDir(),"visible-world-signal.json").toPath(),NativeBridge.sendWorldEngineSignal(level,signal).getBytes(StandardCharsets.UTF_8));}}
            // Sends one debug graph input built from the research_script_* extras. Removing the
            // owner extra stops later rebuilds from resending it.
            if (mode == 0 && (getApplicationInfo().flags&android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)!=0&&getIntent().hasExtra("research_script_owner")) {
                int owner=getIntent().getIntExtra("research_script_owner",0),graph=getIntent().getIntExtra("research_script_graph",0),node=getIntent().getIntExtra("research_script_node",0),input=getIntent().getIntExtra("research_script_input",0);
                getIntent().removeExtra("research_script_owner");saveReport("visible-world-input.json",NativeBridge.signalWorldGraph(catalogue,level,owner,graph,node,input,gameClock.now()&0xffffffffL));}
            // A request retired during loading drops its preview here. Otherwise it writes
            // reports, marks the clock ready, resets lastFrameTime, resumes paused sounds and
            // schedules the first frame.
            if(destroyed||token!=generation){closePreview();return;} Files.write(new java.io.File(getCacheDir(),"visible-scene-"+mode+".json").toPath(), report.toString(2).getBytes(StandardCharsets.UTF_8)); saveReport("visible-resource-source.json",source.report().toString(2)); status(mode==0?"ПРОЛОГ · VULKAN":mode==1?"МЕЛЬНИК · АНИМАЦИЯ":"ДВЕРЬ · ИСХОДНЫЙ СКРИПТ", mode==0?"Общая сцена: окружение и модели сущностей пролога. «Дверь» запускает граф, анимацию и звук. Игровой ИИ ещё в работе.":(mode==1?"Исходная модель и анимация ходьбы. Циклический просмотр; игровой ИИ ещё не подключён.":"Исходный граф управляет закрытием и звуком. Нажмите «Дверь» для повтора. Это ещё не игровой режим.")); gameClock.setSceneReady(true);lastFrameTime=gameClock.now(); if (audioPrepared&&!paused) NativeBridge.pauseLevelSounds(level,false); render.postDelayed(frame,33);
        } catch(Exception|OutOfMemoryError e){closePreview();status("Не удалось открыть сцену",e.getMessage()==null?e.getClass().getSimpleName():e.getMessage());}
    }
    /**
     * The first call loads the door model if needed, loads the sound database and prepares the
     * door sound for entity 57359. World sound sources wait until the world visuals are loaded, so
     * a door sound played earlier does not prepare them.
     */
    private void ensureAudio()throws Exception{if(!audioPrepared){if(!doorLoaded){NativeBridge.loadSkeletalModel(catalogue,level,DOOR,source.archiveFds());NativeBridge.loadMotion(catalogue,level,DOOR,CLOSE,source.motionFd(CLOSE));doorLoaded=true;}NativeBridge.loadSoundDatabase(catalogue,level,source.fdFor("content\\sounds\\sounds.bin"));org.json.JSONObject p=new org.json.JSONObject(NativeBridge.prepareLevelSound(catalogue,level,57359,0,5,source.fdFor("content\\sounds\\objects\\door\\door_hall_open.ogg"),gameClock.now()*1000L));saveReport("visible-level-sound-prepared.json",p.toString(2));audioPrepared=true;}if(staticLoaded&&!worldAudioSources){saveReport("visible-world-sound-sources.json",NativeBridge.prepareWorldSoundSources(catalogue,level,"ru",gameClock.now()*1000L));worldAudioSources=true;}}
    /**
     * Sound counts as playing if any entry is pending or active or a stream is active. The button
     * label changes only when that state flips.
     */
    private org.json.JSONObject saveAudioState(String name)throws Exception{org.json.JSONObject report=new org.json.JSONObject(NativeBridge.levelSoundSessionReport(level));boolean nowPlaying=report.getInt("pendingEntries")>0||report.getInt("activeEntries")>0||report.getBoolean("streamActive");final boolean changed=nowPlaying!=audioPlaying;audioPlaying=nowPlaying;if(changed)runOnUiThread(()->{if(!destroyed)audioButton.setText(nowPlaying?"Стоп звука":"Звук двери");});java.nio.file.Files.write(new java.io.File(getCacheDir(),name).toPath(),report.toString(2).getBytes(StandardCharsets.UTF_8));return report;}
    /**
     * Acts as a toggle: anything playing is cancelled; otherwise the door sound is played, and a
     * refused request surfaces as an error. The second report records the state after the command.
     */
    private void playDoorSound(){render.post(()->{try{if(destroyed||paused)return;ensureData();ensureAudio();org.json.JSONObject state=saveAudioState("visible-level-sound.json");org.json.JSONObject p;if(state.getInt("pendingEntries")>0||state.getInt("activeEntries")>0||state.getBoolean("streamActive")){NativeBridge.cancelLevelSounds(level);}
        else{p=new org.json.JSONObject(NativeBridge.playLevelSound(level,57359,0,5,gameClock.now()*1000L));if(!p.getBoolean("accepted"))throw new IllegalStateException("Source sound profile is unavailable");}saveAudioState("visible-level-sound-command.json");}
        catch(Exception e){status("Звук двери",e.getMessage());}});}
    /**
     * Each tick writes throttled reports, publishes the sound clock outside mode 0, and then
     * redraws the active mode. Mode 0 publishes the listener view with its camera instead.
     */
    private final Runnable frame = () -> { if (destroyed||paused||surface==null||preview==0) return; try { long tick=gameClock.now(); if(source!=null&&tick-lastSourceReport>=1000){lastSourceReport=tick;saveReport("visible-resource-source.json",source.report().toString(2));}if(audioPrepared){if(activeMode!=0)NativeBridge.publishLevelSoundClock(level,tick*1000L);if(tick-lastAudioReport>=100){lastAudioReport=tick;saveAudioState("visible-level-sound.json");}}long frameStart=tick,frameTick=tick&0xffffffffL;final float frameSeconds=0.001f*(frameStart-lastFrameTime);lastFrameTime=frameStart; String report;
            if(activeMode==0){float[] camera=camera(frameSeconds);
                if(audioPrepared)NativeBridge.publishLevelSoundView(level,frameStart*1000L,camera);
                NativeBridge.tickWorldAnimations(preview,level,frameTick);
                // Both values are read and cleared before probing, so a probe queued during the
                // call stays for the next frame. Probe errors become a diagnostic report instead
                // of stopping the frame loop.
                if(pendingWeaponProbe>=0){int weapon=pendingWeaponProbe,target=pendingWeaponTarget;pendingWeaponProbe=-1;pendingWeaponTarget=-1;String probe;try{if(target<0)probe=NativeBridge.probeWorldWeaponShot(level,weapon);else probe=NativeBridge.probeWorldWeaponAt(level,weapon,target);}catch(Exception probeError){probe=new org.json.JSONObject().put("diagnostic",true).put("weapon",weapon).put("accepted",false).put("error",String.valueOf(probeError.getMessage())).toString();}saveReport("visible-weapon-probe.json",probe);}
                if(frameStart-lastAnimationReport>=100){lastAnimationReport=frameStart;saveReport("visible-world-motion.json",NativeBridge.worldAnimationReport(level));}
                synchronized(cameraLock){cameraDirty=true;}
                report=NativeBridge.redrawLevel(preview,camera);
                if(frameStart-lastWorldReport>=500){lastWorldReport=frameStart;saveReport("visible-world.json",report);}
                // Every 500 ms it adds view angles and step cost. The mean is
                // walkNanos/walkUpdates/1000, so 3 steps totalling 1,500,000 ns report 500 µs.
                if(collisionLoaded&&frameStart-lastPlayerReport>=500){lastPlayerReport=frameStart;org.json.JSONObject player=new org.json.JSONObject(NativeBridge.levelPlayerInfo(level));player.put("walkingSelected",walking);player.put("viewYaw",yaw);player.put("viewPitch",pitch);player.put("updateCount",walkUpdates);player.put("meanUpdateMicroseconds",walkUpdates==0?0:(walkNanos/(double)walkUpdates)/1000.0);player.put("maximumUpdateMicroseconds",walkMaximumNanos/1000.0);saveReport("visible-player.json",player.toString(2));}
            } else if(activeMode==1)NativeBridge.redrawSkinnedModel(preview,level,WALK,(tick-wallStart)*0.03f%humanFrames,null,-1);
            else if(tick-wallStart<=1500){
                report=NativeBridge.redrawScriptMotionTime(preview,level,frameTick,-1);
                if(tick-lastDoorReport>=100){lastDoorReport=tick;java.nio.file.Files.write(new java.io.File(getCacheDir(),"visible-door-runtime.json").toPath(),report.getBytes(StandardCharsets.UTF_8));}
            }
            // An exception closes the preview and skips the repost, which stops the loop until a
            // later select or surface change.
            render.postDelayed(this.frame,33); } catch(Exception e){closePreview();status("Рендер приостановлен",e.getMessage());} };
    /**
     * Calling it twice is harmless: the handle is closed only while nonzero.
     */
    private void closePreview(){gameClock.setSceneReady(false);if(preview!=0){NativeBridge.closePreview(preview);preview=0;}activeMode=-1;}
    /**
     * Building waits for surfaceChanged, which supplies the surface with its size.
     */
    @Override public void surfaceCreated(SurfaceHolder holder){}
    @Override public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){
        if(destroyed)return;
        gameClock.setSceneReady(false);
        // Retire older scene requests and rebuild on the render thread with the new surface.
        final int token=++generation;final android.view.Surface nextSurface=holder.getSurface();
        // Sounds are paused rather than cancelled here, and createScene resumes them once the
        // rebuilt scene is ready.
        render.post(()->{render.removeCallbacks(frame);if(audioPrepared)NativeBridge.pauseLevelSounds(level,true);closePreview();surface=nextSurface;if(!destroyed&&token==generation)createScene(token,requestedMode);});}
    /**
     * Blocks the UI thread for at most 100 ms. On timeout the queued teardown still runs later,
     * and surface becomes null there, which stops the frame loop.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder){
        gameClock.setSceneReady(false);
        // Retire any scene request still in flight before queuing teardown.
        ++generation;touchInput.reset(System.nanoTime());render.removeCallbacks(frame);
        // Tear down at the front of the render queue and wait for it only briefly.
        FutureTask<Void> teardown = new FutureTask<>(() -> {
            if(audioPrepared)NativeBridge.pauseLevelSounds(level,true);
            closePreview();
            surface = null;
            return null;
        });
        // Posting at the front puts teardown ahead of any queued scene builds or frames.
        render.postAtFrontOfQueue(teardown);
        try {
            teardown.get(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.TimeoutException e) {
            android.util.Log.w("MetroPreview", "Surface teardown continues on render thread");
        } catch (ExecutionException e) {
            android.util.Log.w("MetroPreview", "Surface teardown failed", e.getCause());
        }
    }
    @Override protected void onPause(){
        paused=true;
        gameClock.pause();
        touchInput.reset(System.nanoTime());
        lookPointer=-1;
        // The world scene only pauses its sounds. Other modes cancel theirs and wait up to 2000
        // for idle. Errors are ignored so pausing never fails.
        if(render!=null)render.post(()->{try{if(audioPrepared&&level!=0){if(activeMode==0)NativeBridge.pauseLevelSounds(level,true);else{NativeBridge.cancelLevelSounds(level);NativeBridge.waitLevelSoundIdle(level,2000);}saveAudioState("visible-level-sound-background.json");}}catch(Exception ignored){}});
        super.onPause();}
    @Override protected void onResume(){
        super.onResume();
        gameClock.resume();
        paused=false;
        // Drops any queued frame first, so only one loop runs, then restarts drawing if a preview
        // and surface survived. Resetting lastFrameTime keeps the paused interval out of the next
        // step.
        if(render!=null)render.post(()->{render.removeCallbacks(frame);if(preview!=0&&surface!=null){gameClock.setSceneReady(true);lastFrameTime=gameClock.now();if(audioPrepared)NativeBridge.pauseLevelSounds(level,false);render.post(frame);}});
    }
    @Override public void onWindowFocusChanged(boolean focused){
        super.onWindowFocusChanged(focused);
        // Losing focus releases held keys and the look finger, so no movement continues without
        // input.
        if(!focused){touchInput.reset(System.nanoTime());lookPointer=-1;}
    }
    @Override protected void onDestroy(){
        if(weaponProbeReceiver!=null){unregisterReceiver(weaponProbeReceiver);weaponProbeReceiver=null;}
        // The retired generation stops pending builds. On the render thread, the preview, level
        // and source are closed in that order, and quitSafely lets messages already due run first.
        destroyed=true;++generation;touchInput.reset(System.nanoTime());render.post(()->{closePreview();if(level!=0)NativeBridge.closeLevel(level);if(source!=null)source.close();renderThread.quitSafely();});super.onDestroy();}
}
