/*
 * Main launcher screen. onCreate first tries to start the client's activity directly, and if that
 * works it closes the launcher task; only when the start throws does it build the tabbed
 * interface. Four custom tab views drive a pager that cannot be swiped. The second tab launches
 * the client through launchGame, and the last opens a shop URL in a browser instead of changing
 * page. A GLSurfaceView exists only to read the GL renderer string into LauncherUtils and is
 * removed once its surface is created. A background thread waits for LauncherUtils.updating and
 * then shows a low-memory prompt when DownloadActivity passed a nonzero needMemory.
 */
package com.dalrania.matlauncher;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.transition.Fade;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Objects;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends AppCompatActivity {
    /**
     * Pages 0, 1, 3 and any out-of-range position build a ServersFragment; page 2 builds a
     * SettingsFragment. The titles here are replaced by the custom tab views set in onCreate.
     */
    public final class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0)
                return "СЕРВЕРА";
            if (position == 1)
                return "ИГРАТЬ";
            if (position == 2)
                return "НАСТРОЙКИ";
            if (position == 3)
                return "САЙТ";
            return "НЕИЗВЕСТНО";
        }

        @Override
        public int getCount() {
            // Fixes the tab count read in onCreate, so the icon and title choices there and the
            // position checks in getItem assume exactly four pages.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return ServersFragment.FACTORY.newInstance();
            if (position == 1)
                return ServersFragment.FACTORY.newInstance();
            if (position == 2)
                return SettingsFragment.factory.newInstance();
            if (position == 3)
                return ServersFragment.FACTORY.newInstance();
            return ServersFragment.FACTORY.newInstance();
        }
    }

    private RelativeLayout rootLayout;
    /**
     * Added in onCreate only to trigger the renderer, and removed again from rootLayout by the
     * renderer itself.
     */
    private GLSurfaceView glView;
    private Handler handler = null;
    private Animation scaleAnimation;
    private long needMemory = 0;

    /**
     * onSurfaceCreated runs on the GL thread, where the renderer string can be read. It stores the
     * string and a GpuType picked by a case-insensitive substring test, where the first match wins
     * and anything else becomes OTHER. It then posts the view removal to the UI thread, because
     * views may only change there. The draw and resize callbacks do nothing.
     */
    private GLSurfaceView.Renderer renderer = new GLSurfaceView.Renderer() {
        public void onDrawFrame(GL10 gl) {}

        public void onSurfaceChanged(GL10 gl, int width, int height) {}

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            String str = gl.glGetString(GL10.GL_RENDERER);
            LauncherUtils.gpuName = str;
            LauncherUtils.gpuType = str.toLowerCase().contains("adreno") ? LauncherUtils.GpuType.ADRENO : (str.toLowerCase().contains("powervr") ? LauncherUtils.GpuType.POWERVR : LauncherUtils.GpuType.OTHER);

            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    rootLayout.removeView(glView);
                }
            });
        }
    };

    /**
     * Plays the shared scale animation on every visible fragment except the splash; called after a
     * tab switch changes the page.
     */
    void animateVisibleFragments() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && !(f instanceof SplashFragment)) {
                f.getView().startAnimation(scaleAnimation);
            }
        }
    }

    /**
     * Because onBackPressed below does nothing, this gives callers a way to run the default back
     * behaviour on purpose.
     */
    public void callSuperOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {}

    /**
     * Chooses a toast from clientStatus. Only a status other than NeedInstallClient,
     * NeedUpdateClient and NONE tries to start the client's activity by explicit component, and it
     * returns with no toast when that succeeds. If the start throws, a long error toast is raised
     * 270 px from the bottom.
     */
    void launchGame() {
        Toast p;
        if (LauncherUtils.clientStatus == LauncherUtils.ClientStatus.NeedInstallClient) {
            p = Toast.makeText(this, R.string.client_not_installed, Toast.LENGTH_SHORT);
        }
        else if (LauncherUtils.clientStatus == LauncherUtils.ClientStatus.NeedUpdateClient) {
            p = Toast.makeText(this, R.string.client_not_updated, Toast.LENGTH_SHORT);
        }
        else if (LauncherUtils.clientStatus != LauncherUtils.ClientStatus.NONE) {
            try {
                Intent intent = new Intent("com.matreshkarp.game");
                intent.setComponent(ComponentName.unflattenFromString(
                        "com.matreshkarp.game/com.matreshkarp.game.MainActivity"));
                startActivity(intent);
                return;
            } catch (Exception e) {
                p = Toast.makeText(this, "Ошибка запуска!\nПереустановите клиент.", Toast.LENGTH_LONG);
                p.setGravity( Gravity.BOTTOM, 0, 270);
            }
        } else {
            p = Toast.makeText(this, R.string.check_update_error, Toast.LENGTH_SHORT);
        }
        p.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If starting the client succeeds, finishAffinity closes this task's activities and the
        // rest of setup never runs; the whole launcher interface is built only in the catch
        // branch.
        try {
            Intent intent = new Intent("com.matreshkarp.game");
            intent.setComponent(ComponentName.unflattenFromString(
                    "com.matreshkarp.game/com.matreshkarp.game.MainActivity"));
            startActivity(intent);
            finishAffinity();
            return;
        } catch (Exception e) {
            handler = new Handler();

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_main);

            scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale);

            // Set by DownloadActivity; the default of 0 means no low-memory prompt is shown.
            needMemory = getIntent().getLongExtra("needMemory", 0);

            // ViewPager and tabs (top view)
            ViewPagerWithoutSwipe pager = findViewById(R.id.main_pager_for_fragment);
            pager.setOnTouchListener(null);
            // Only the current page's fragment is moved to the resumed state.
            pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT));

            final TabLayout tabStrip = findViewById(R.id.main_tabs);
            tabStrip.setupWithViewPager(pager);

            // setupWithViewPager made one tab per adapter page, so this is 4.
            final int TABS_COUNT = tabStrip.getTabCount();
            final ArrayList<TextView> titleViews = new ArrayList<>();

            // Each tab gets a custom view with icon and title chosen by index; index 3 and above
            // get the last icon and title.
            for (int i = 0; i < TABS_COUNT; ++i) {
                View tabView = LayoutInflater.from(this).inflate(R.layout.tab_item_layout, tabStrip, false);
                ImageView tabIcon = tabView.findViewById(R.id.tabIcon);
                tabIcon.setImageResource(
                        i == 0 ? R.drawable.icon_servers :
                                (i == 1 ? R.drawable.icon_play :
                                        (i == 2 ? R.drawable.icon_settings :
                                                R.drawable.icon_donate
                                        )
                                )
                );
                TextView tabTitle = tabView.findViewById(R.id.tabText);
                tabTitle.setText(
                        i == 0 ? "СЕРВЕРА" :
                                (i == 1 ? "ИГРАТЬ" :
                                        (i == 2 ? "НАСТРОЙКИ" :
                                                "САЙТ"
                                        )
                                )
                );
                tabTitle.setTextColor(ContextCompat.getColor(this, R.color.colorLight));

                TabLayout.Tab tab = Objects.requireNonNull(tabStrip.getTabAt(i));
                tab.setCustomView(tabView);

                // A final copy of the loop index, so the listener selects its own tab.
                final int pos =  i;

                // Touch feedback on the tab view: DOWN plays the shrink animator, UP or CANCEL
                // plays the regain animator, and UP also selects this tab. Returning false leaves
                // the event to other handlers. Both animators are loaded once per listener and
                // reused.
                tabView.findViewById(R.id.main_layout).setOnTouchListener(new View.OnTouchListener() {

                            AnimatorSet s;
                            AnimatorSet s1;

                            {
                                s = (AnimatorSet) AnimatorInflater.loadAnimator(MainActivity.this, R.animator.reduce_size);
                                s1 = (AnimatorSet) AnimatorInflater.loadAnimator(MainActivity.this, R.animator.regain_size);
                            }

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        s.setTarget(v);
                                        s.start();
                                        break;
                                    }

                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL: {
                                        s1.setTarget(v);
                                        s1.start();
                                        break;
                                    }
                                }

                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    Objects.requireNonNull(tabStrip.getTabAt(pos)).select();
                                }
                                return false;
                            }
                }
                );

                // The index in titleViews equals the tab position, which the selection listeners
                // below rely on to find the title to recolor.
                titleViews.add(tabView.findViewById(R.id.tabText));
            }
            // Drops the listeners setupWithViewPager installed. The replacement overrides every
            // callback without calling super, so the page changes only where this code calls
            // setCurrentItem.
            tabStrip.clearOnTabSelectedListeners();

            tabStrip.addOnTabSelectedListener(
                    new TabLayout.ViewPagerOnTabSelectedListener(pager) {
                        public void onTabUnselected(TabLayout.Tab tab) {
                            // Fades the title to colorLight over 250 ms; ArgbEvaluator
                            // interpolates each color channel instead of the packed int as one
                            // number.
                            ObjectAnimator colorFade = ObjectAnimator.ofInt(titleViews.get(tab.getPosition()), "textColor", titleViews.get(tab.getPosition()).getCurrentTextColor(), getResources().getColor(R.color.colorLight));
                            colorFade.setInterpolator(new LinearInterpolator());
                            colorFade.setDuration(250);
                            colorFade.setEvaluator(new ArgbEvaluator());
                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.play(colorFade);
                            animatorSet.start();
                        }

                        public void onTabSelected(TabLayout.Tab tab) {
                            ObjectAnimator colorFade = ObjectAnimator.ofInt(titleViews.get(tab.getPosition()), "textColor", titleViews.get(tab.getPosition()).getCurrentTextColor(), getResources().getColor(R.color.colorWhite));
                            colorFade.setInterpolator(new LinearInterpolator());
                            colorFade.setDuration(250);
                            colorFade.setEvaluator(new ArgbEvaluator());
                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.play(colorFade);
                            animatorSet.start();

                            // Position 1 launches the game and position 3 opens the browser, both
                            // without changing page; any other position jumps to its page without
                            // smooth scrolling and animates the visible fragments.
                            if (tab.getPosition() == 1) {
                                launchGame();
                            } else {
                                if (tab.getPosition() != 3) {
                                    pager.setCurrentItem(tab.getPosition(), false);
                                    animateVisibleFragments();
                                } else {
                                    try {
                                        Intent i;
                                        // Uses the configured shop URL once the config is loaded,
                                        // and a fixed address otherwise.
                                        if (LauncherUtils.config != null)
                                            i = new Intent(Intent.ACTION_VIEW, Uri.parse(LauncherUtils.config.getShopUrl()));
                                        else
                                            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://game-site.example"));
                                        startActivity(i);
                                    } catch (Exception err) {
                                        Toast p = Toast.makeText(MainActivity.this, "Ошибка запуска браузера!", Toast.LENGTH_SHORT);
                                        p.setGravity(Gravity.BOTTOM, 0, 270);
                                        p.show();
                                    }
                                }
                            }
                        }

                        // Reselecting repeats the selection logic, so tapping the play tab again
                        // tries to launch again.
                        public void onTabReselected(TabLayout.Tab tab) { onTabSelected(tab); }
                    }
            );

            // Select first tab
            tabStrip.post(new Runnable() {
                @Override
                public void run() {
                    Objects.requireNonNull(tabStrip.getTabAt(0)).select();
                }
            });

            // The splash goes on the back stack only while no update has started, and fades in on
            // API 21 and later.
            if (!LauncherUtils.updating) {
                Fragment fragment = SplashFragment.factory.newInstance();
                if (Build.VERSION.SDK_INT >= 21)
                    fragment.setEnterTransition(new Fade());

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_layout, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }

            // Polls LauncherUtils.updating once a second, and interrupts are only logged. After
            // the flag turns true, it posts a ConfirmDialogFragment to the main thread when
            // needMemory is nonzero, showing free and required bytes.
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            while (!LauncherUtils.updating) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (needMemory != 0) {
                                        ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.FACTORY.newInstance();
                                        if (Build.VERSION.SDK_INT >= 21)
                                            confirmDialog.setEnterTransition(new Fade());
                                        confirmDialog.setMessage("На устройстве недостаточно памяти!\n" +
                                                "Доступно: " + LauncherUtils.formatBytes(LauncherUtils.getFreeSpace(MainActivity.this)) + "\n" +
                                                "Требуется: " + LauncherUtils.formatBytes(needMemory));
                                        // Both buttons get null listeners.
                                        confirmDialog.setPositiveButton("Да", null);
                                        confirmDialog.setNegativeButton("Нет", null);

                                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                        transaction.replace(R.id.main_layout, confirmDialog);
                                        transaction.addToBackStack(null);
                                        transaction.commit();
                                    }
                                }
                            });
                        }
                    }
            ).start();

            // Adding the GL view starts its surface, which in turn runs the renderer that reads
            // the GPU name and removes the view.
            rootLayout = (RelativeLayout)findViewById(R.id.rlRoot);
            glView = new GLSurfaceView(this);
            glView.setRenderer(renderer);
            rootLayout.addView(glView);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (Fragment f : getSupportFragmentManager().getFragments())
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
