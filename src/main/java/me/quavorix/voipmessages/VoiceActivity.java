/*
 * Records a short voice note from the microphone into one cache file, lets the user play it back,
 * and returns it to the caller once it is saved. onCreate builds the layout and calls record()
 * once the microphone permission is granted. Recording ends through the Stop button, the
 * recorder's duration or size limit, or onPause, and stopRecording() then switches to review
 * buttons. One Runnable, posted every 60 ms on the main looper, drives both the live level capture
 * and the playback progress. The Wave view reads levels, recorder and its own progress field to
 * draw bars in either mode.
 */
package me.quavorix.voipmessages;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

public final class VoiceActivity extends BaseActivity {
   private File file;
   MediaRecorder recorder;
   long startedAt;
   private long recordedMs;
   /**
    * One Float from 0 to 1 per ticker run while recording; it is cleared only when a new recording
    * starts, and the review waveform is drawn from it.
    */
   final ArrayList levels = new ArrayList();
   final Handler tick = new Handler(Looper.getMainLooper());
   MediaPlayer player;
   TextView timer;
   private TextView status;
   private View dot;
   private ObjectAnimator pulse;
   Wave wave;
   private Button left;
   private Button middle;
   private Button right;
   /**
    * Works only while recording or while the player is actually playing, and reposts itself every
    * 60 ms. Once neither holds, it returns without reposting, so pausing or finishing playback
    * ends the loop until something posts it again.
    */
   private final Runnable ticker = new Runnable() {
      @Override
      public final void run() {
         if (VoiceActivity.this.recorder != null) {
            // Sample the microphone level while recording
            float level = (float)Math.sqrt(VoiceActivity.this.recorder.getMaxAmplitude() / 32767.0F);
            VoiceActivity.this.levels.add(Float.valueOf(Math.min(1.0F, level)));
            // The limit shown matches setMaxDuration in record(), so the timer counts toward the
            // point where the recorder stops itself.
            VoiceActivity.this.timer.setText(VoiceActivity.clock(System.currentTimeMillis() - VoiceActivity.this.startedAt) + "  /  " + VoiceActivity.clock(180000L));
            VoiceActivity.this.wave.invalidate();
         } else {
            if (VoiceActivity.this.player == null || !VoiceActivity.this.player.isPlaying()) {
               return;
            }

            // Follow the playback position
            int position = VoiceActivity.this.player.getCurrentPosition();
            // Clamped to at least 1 so the progress division and the display never use a zero or
            // negative duration before one is known.
            int duration = Math.max(1, VoiceActivity.this.player.getDuration());
            VoiceActivity.this.wave.progress = (float)position / duration;
            VoiceActivity.this.wave.invalidate();
            VoiceActivity.this.timer.setText(VoiceActivity.clock(position) + "  /  " + VoiceActivity.clock(duration));
         }

         VoiceActivity.this.tick.postDelayed(this, 60L);
      }
   };

   @Override
   protected final void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.file = new File(this.getCacheDir(), "voice-note.m4a");
      LinearLayout layout = new LinearLayout(this);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setGravity(Gravity.CENTER_HORIZONTAL);
      layout.setPadding(Ui.dp(this, 32.0F), Ui.dp(this, 28.0F), Ui.dp(this, 32.0F), Ui.dp(this, 28.0F));
      TextView title = Ui.text(this, "Voice note", 32.0F, 0xffffffff);
      title.setTypeface(Typeface.DEFAULT_BOLD);
      title.setGravity(Gravity.CENTER);
      layout.addView(title);
      this.status = Ui.text(this, "", 22.0F, 0xff8a8a8a);
      this.status.setPadding(0, Ui.dp(this, 6.0F), 0, 0);
      this.status.setGravity(Gravity.CENTER);
      layout.addView(this.status);
      FrameLayout dotFrame = new FrameLayout(this);
      this.dot = new View(this);
      this.dot.setBackground(Ui.round(0xffe05252, Ui.dp(this, 40.0F)));
      int dotSize = Ui.dp(this, 80.0F);
      dotFrame.addView(this.dot, new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.CENTER));
      LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(Ui.dp(this, 140.0F), Ui.dp(this, 140.0F));
      dotParams.topMargin = Ui.dp(this, 20.0F);
      layout.addView(dotFrame, dotParams);
      this.pulse = ObjectAnimator.ofPropertyValuesHolder(this.dot, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("scaleX", new float[]{1.0F, 1.5F}), PropertyValuesHolder.ofFloat("scaleY", new float[]{1.0F, 1.5F}), PropertyValuesHolder.ofFloat("alpha", new float[]{1.0F, 0.45F})}).setDuration(700L);
      this.pulse.setRepeatCount(ValueAnimator.INFINITE);
      this.pulse.setRepeatMode(ValueAnimator.REVERSE);
      this.timer = Ui.text(this, "0:00", 42.0F, 0xffffffff);
      this.timer.setTypeface(Typeface.DEFAULT_BOLD);
      this.timer.setPadding(0, Ui.dp(this, 8.0F), 0, Ui.dp(this, 8.0F));
      this.timer.setGravity(Gravity.CENTER);
      layout.addView(this.timer);
      this.wave = new Wave(this, this);
      layout.addView(this.wave, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
      LinearLayout buttonRow = new LinearLayout(this);
      buttonRow.setPadding(0, Ui.dp(this, 20.0F), 0, 0);
      this.left = Ui.button(this, "", false);
      this.middle = Ui.button(this, "", false);
      this.right = Ui.button(this, "", true);
      Button[] buttons = new Button[]{this.left, this.middle, this.right};
      int count = buttons.length;

      for(int i = 0; i < count; ++i) {
         Button button = buttons[i];
         button.setSingleLine();
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
         params.leftMargin = params.rightMargin = Ui.dp(this, 6.0F);
         buttonRow.addView(button, params);
      }

      layout.addView(buttonRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
      this.setContentView(layout);
      // Request code 1 must match the check in onRequestPermissionsResult; either path ends in
      // record() or in finishing.
      if (this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
         this.record();
      } else {
         this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
      }

   }

   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode == 1) {
         // An empty result array (an interrupted request) is treated as a denial and closes the
         // activity.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.record();
         } else {
            Toast.makeText(this, "Voice notes need the microphone.", Toast.LENGTH_LONG).show();
            this.finish();
         }
      }

   }

   private void record() {
      // Releasing any player first keeps it from holding the file that is deleted and rewritten
      // below.
      this.stopPlaying();
      this.levels.clear();
      this.file.delete();
      this.recorder = new MediaRecorder();

      try {
         this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
         this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
         this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
         this.recorder.setAudioChannels(1);
         this.recorder.setAudioSamplingRate(22050);
         this.recorder.setAudioEncodingBitRate(32000);
         this.recorder.setMaxDuration(180000);
         this.recorder.setMaxFileSize(921600L);
         this.recorder.setOutputFile(this.file.getPath());
         // Limit hits run through the same stopRecording() path as the Stop button, so the review
         // state is reached either way.
         this.recorder.setOnInfoListener((mediaRecorder, what, extra) -> {
            // Max duration or max file size reached
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                  || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
               this.stopRecording();
            }

         });
         this.recorder.prepare();
         this.recorder.start();
      } catch (Exception e) {
         this.recorder.release();
         this.recorder = null;
         Toast.makeText(this, "Couldn't start the microphone.", Toast.LENGTH_LONG).show();
         this.finish();
         return;
      }

      // The wall-clock start time is the basis for both the live timer and recordedMs.
      this.startedAt = System.currentTimeMillis();
      this.pulse.start();
      this.status.setText("Recording…");
      this.setButtons("Cancel", (view) -> {
         this.finish();
      }, null, null, "Stop", (view) -> {
         this.stopRecording();
      });
      // A tick still pending from playback is dropped, so only one loop runs.
      this.tick.removeCallbacks(this.ticker);
      this.tick.post(this.ticker);
   }

   /**
    * Does nothing when no recorder is active, so calling it from both the info listener and
    * onPause is harmless.
    */
   private void stopRecording() {
      if (this.recorder != null) {
         // Measured before stop() so the length reflects what was captured, not the time spent
         // stopping.
         this.recordedMs = System.currentTimeMillis() - this.startedAt;

         boolean stopped;
         try {
            // MediaRecorder.stop throws a RuntimeException when no usable audio was written. That
            // case falls to the retry branch instead of offering a broken file.
            this.recorder.stop();
            stopped = true;
         } catch (RuntimeException e) {
            stopped = false;
         }

         this.recorder.release();
         this.recorder = null;
         this.pulse.cancel();
         this.dot.setScaleX(1.0F);
         this.dot.setScaleY(1.0F);
         this.dot.setAlpha(0.35F);
         // Recordings under half a second count as too short even if stop succeeded. For example,
         // 420 ms goes to the "Too short" branch.
         if (stopped && this.recordedMs >= 500L) {
            Wave wave = this.wave;
            // Resetting to 0 turns on playback coloring with no bar highlighted yet; the initial
            // -1 disables coloring entirely.
            wave.progress = 0.0F;
            wave.invalidate();
            this.timer.setText(clock(this.recordedMs));
            this.status.setText("Listen back, then send it.");
            this.setButtons("Redo", (view) -> {
               this.record();
            }, "Play", (view) -> {
               // The same player is kept across pause and resume; only a fresh press after release
               // or completion prepares a new one.
               if (this.player != null) {
                  if (this.player.isPlaying()) {
                     this.player.pause();
                     this.middle.setText("Play");
                     return;
                  }
               } else {
                  this.player = new MediaPlayer();

                  try {
                     this.player.setDataSource(this.file.getPath());
                     this.player.prepare();
                  } catch (Exception e) {
                     this.stopPlaying();
                     Toast.makeText(this, "Couldn't play it back.", Toast.LENGTH_SHORT).show();
                     return;
                  }

                  // On completion the player is released and the view reset to the full length, so
                  // the next press starts from the beginning.
                  this.player.setOnCompletionListener((mp) -> {
                     resetPlayback(this);
                  });
               }

               this.player.start();
               this.middle.setText("Pause");
               // Needed because the ticker stopped itself when playback paused or had not yet
               // begun; a tick still pending from before the pause is dropped first.
               this.tick.removeCallbacks(this.ticker);
               this.tick.post(this.ticker);
            }, "Send", (view) -> {
               this.stopPlaying();

               try {
                  // The whole file is read into memory, which is bounded by the recorder's size
                  // limit. The returned string goes back to the caller with the MIME type as a
                  // result of RESULT_OK.
                  String saved = Media.save(this, Files.readAllBytes(this.file.toPath()), "audio/mp4");
                  this.setResult(RESULT_OK, (new Intent()).putExtra("file", saved).putExtra("mime", "audio/mp4"));
               } catch (Exception e) {
                  Toast.makeText(this, "Couldn't save the voice note.", Toast.LENGTH_LONG).show();
                  return;
               }

               this.finish();
            });
         } else {
            this.status.setText("Too short, try again.");
            this.setButtons("Cancel", (view) -> {
               this.finish();
            }, null, null, "Record", (view) -> {
               this.record();
            });
         }
      }
   }

   private void stopPlaying() {
      if (this.player != null) {
         this.player.release();
         this.player = null;
         // middle may still be null if this runs before the buttons exist.
         if (this.middle != null) {
            this.middle.setText("Play");
         }

      }
   }

   static void resetPlayback(VoiceActivity activity) {
      activity.stopPlaying();
      activity.wave.progress = 0.0F;
      activity.wave.invalidate();
      activity.timer.setText(clock(activity.recordedMs));
   }

   /**
    * Truncates to whole seconds. For example, 65000 ms becomes 65 s, shown as "1:05"; 59999 ms
    * shows "0:59".
    */
   static String clock(long millis) {
      long seconds = millis / 1000L;
      return seconds / 60L + ":" + String.format(Locale.US, "%02d", seconds % 60L);
   }

   private void setButtons(String leftText, View.OnClickListener leftAction, String middleText, View.OnClickListener middleAction, String rightText, View.OnClickListener rightAction) {
      this.left.setText(leftText);
      this.left.setOnClickListener(leftAction);
      // A null middle label hides that button with GONE, so the left and right buttons share the
      // row's weight. Its old listener stays attached but cannot be clicked.
      this.middle.setVisibility(middleText == null ? View.GONE : View.VISIBLE);
      if (middleText != null) {
         this.middle.setText(middleText);
         this.middle.setOnClickListener(middleAction);
      }

      this.right.setText(rightText);
      this.right.setOnClickListener(rightAction);
   }

   @Override
   protected final void onPause() {
      super.onPause();
      // Leaving the screen mid-recording ends the take and moves to review instead of discarding
      // it.
      if (this.recorder != null) {
         this.stopRecording();
      }

      if (this.player != null && this.player.isPlaying()) {
         this.player.pause();
         this.middle.setText("Play");
      }

   }

   @Override
   protected final void onDestroy() {
      super.onDestroy();
      // Removing the ticker keeps it from touching released objects after teardown.
      this.tick.removeCallbacks(this.ticker);
      this.pulse.cancel();
      if (this.recorder != null) {
         this.recorder.release();
         this.recorder = null;
      }

      this.stopPlaying();
      // The cached file is deleted only when the activity is actually finishing, not on a
      // configuration-driven destroy.
      if (this.isFinishing()) {
         this.file.delete();
      }

   }

   @Override
   public final void changed() {
   }

   final class Wave extends View {
      /**
       * A negative value means no playback coloring; values from 0 to 1 mark the played fraction.
       */
      float progress = -1.0F;
      private final Paint paint;
      private final int bar;
      private final int gap;

      Wave(VoiceActivity activity, Context context) {
         super(context);
         this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
         this.bar = Ui.dp(context, 6.0F);
         this.gap = Ui.dp(context, 4.0F);
      }

      @Override
      protected final void onDraw(Canvas canvas) {
         int stride = this.gap + this.bar;
         // Adding one gap accounts for the last bar having no gap after it. For example, with a
         // bar of 12 px, a gap of 8 px and a width of 1000 px, (1000 + 8) / 20 gives 50 bars.
         int fit = (this.getWidth() + this.gap) / stride;
         int count = Math.max(1, fit);
         float centerY = this.getHeight() / 2.0F;
         float barWidth = this.bar;
         float maxHeight = this.getHeight() * 0.9F;
         boolean recording = VoiceActivity.this.recorder != null;
         int size = VoiceActivity.this.levels.size();

         int i;
         for(i = 0; i < count; ++i) {
            float level;
            if (recording) {
               // While recording, show the most recent levels
               int index = size - count + i;
               // Until enough samples exist, the leading slots are skipped, so bars fill in from
               // the right edge.
               if (index < 0) {
                  continue;
               }

               level = (Float)VoiceActivity.this.levels.get(index);
               this.paint.setColor(0xffe05252);
            } else {
               // With no samples there is nothing to summarize, so the view stays blank.
               if (size == 0) {
                  return;
               }

               // Otherwise squeeze the whole recording into the bars, taking each bucket's peak
               int from = i * size / count;
               // Forcing at least one sample per bucket matters when there are fewer samples than
               // bars. For example, with 10 samples and 40 bars, bucket 0 spans 0 to max(1, 0),
               // which is 1, so samples repeat across bars instead of leaving gaps.
               int to = Math.max(from + 1, (i + 1) * size / count);
               level = 0.0F;

               for(; from < Math.min(to, size); ++from) {
                  level = Math.max(level, (Float)VoiceActivity.this.levels.get(from));
               }

               // Bars left of the played fraction get the highlight color. For example, a progress
               // of 0.5 with 40 bars colors bars 0 through 19.
               this.paint.setColor(this.progress >= 0.0F && i < this.progress * count ? 0xff2c6bed : 0xff8a8a8a);
            }

            // The minimum height equals the bar width, so silent samples still draw as round dots
            // instead of vanishing.
            level = Math.max(barWidth, level * maxHeight);
            float x = stride * i;
            canvas.drawRoundRect(x, centerY - level / 2.0F, x + barWidth, level / 2.0F + centerY, barWidth / 2.0F, barWidth / 2.0F, this.paint);
         }

      }
   }
}
