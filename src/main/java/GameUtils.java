/*
 * Static helpers shared by the rest of the game, grouped around four jobs. The first is
 * fixed-point maths, where angles are whole degrees and sines and segment parameters are scaled by
 * 256. The second is MIDI and WAV playback through one current Player chosen from preloaded
 * arrays, with tracks 0..3 as music and 10..19 as effects. The third is a comma-separated save
 * record kept in the ASPstore record store, and the fourth is bitmap-font text: strings from the
 * resource "e" are copied into outBuffer, measured with charOffsets, wrapped and drawn. loadAudio
 * must run before playTrack, initText and loadFontImage before any drawing, and initDisplay before
 * vibrate.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameUtils
{
  /**
   * Seeded from the clock, so each run produces a different sequence.
   */
  public static final Random random = new Random(System.currentTimeMillis());

  // Sine of 0..90 degrees, scaled by 256
  public static final short[] sinTable = { 0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 
    71, 75, 79, 83, 88, 91, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 
    136, 139, 143, 147, 150, 154, 157, 161, 165, 168, 171, 175, 178, 181, 184, 187, 
    190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228, 
    230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 
    252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256 };

  public static boolean sfxEnabled = false;
  public static boolean musicEnabled = false;
  /**
   * Integer.MAX_VALUE marks that no track is current; releaseAudio restores it and several audio
   * methods test for it before touching currentPlayer.
   */
  public static int currentTrack = Integer.MAX_VALUE;
  /**
   * The one Player that the audio methods start, stop or release; it points into musicPlayers or
   * sfxPlayers.
   */
  public static Player currentPlayer = null;

  public static Player[] sfxPlayers = null;
  public static Player[] musicPlayers = null;
  public static InputStream[] sfxStreams = null;
  public static InputStream[] musicStreams = null;
  /**
   * Indexed by track minus 10; loadAudio fills it and playTrack compares entries.
   */
  public static int[] sfxPriorities = new int[10];
  /**
   * Track that resumeTrack goes back to; -1 until a track has been started or stopped.
   */
  public static int lastTrack = -1;

  // Horizontal offsets of each glyph in the font image
  public static final short[] charOffsets = { 
    0, 2, 12, 21, 28, 37, 46, 51, 58, 65, 
    77, 82, 90, 94, 101, 108, 114, 121, 128, 137, 
    145, 153, 161, 169, 177, 181, 186, 194, 204, 213, 
    222, 229, 237, 245, 253, 261, 270, 274, 280, 289, 
    298, 308, 316, 324, 332, 340, 350, 356, 364, 373, 
    381, 391, 400, 408, 416, 424, 433, 442, 449, 457, 
    465, 473, 481, 490, 494, 500, 509, 518, 528, 536, 
    544, 552, 560, 570, 576, 584, 593, 601, 611, 620, 
    628, 636, 640, 648, 658, 665, 678, 685, 698, 705, 
    713, 721, 729, 737, 744, 751, 758, 765, 772, 778, 
    784, 791, 798, 807, 814, 821, 828, 835, 842, 849, 
    856, 863, 871, 879, 887, 895, 903, 910, 917, 924, 
    931, 938, 944, 950, 957, 964, 973, 980, 987, 994, 
    1001, 1008, 1015, 1022, 1029, 1039, 1049, 1058, 1068, 1080 };

  /**
   * Strip holding every glyph side by side; charOffsets gives each glyph's x inside it.
   */
  public static Image fontImage;

  /**
   * Holds the save text while loadGame parses it or saveGame builds it; loadGame nulls it when
   * done.
   */
  public static String saveData;
  /**
   * Index of the comma that ended the last field read, or 0 before the first field.
   */
  public static int saveCursor;

  /**
   * Every string's glyph bytes back to back; string i spans textOffsets[i] up to textOffsets[i +
   * 1].
   */
  public static byte[] textData = null;
  public static int[] textOffsets = null;
  /**
   * Text being assembled for drawing: resetOutBuffer empties it, and appendString and appendInt
   * add glyph bytes at outLength without checking the 256-byte limit.
   */
  public static byte[] outBuffer = new byte[256];
  /**
   * Scratch copy of one string for measureStringId.
   */
  public static byte[] tempBuffer = new byte[256];
  public static int outLength = 0;
  public static Sprite spriteFont = null;
  public static Image digitImage;
  public static boolean vibrationEnabled = true;

  /**
   * Set by initDisplay; vibrate dereferences it.
   */
  public static Display display = null;

  /**
   * Takes the remainder of the absolute random value by bound; a bound of 0 throws
   * ArithmeticException.
   */
  public static final int randomBelow(int bound) { return abs(random.nextInt()) % bound; }

  /**
   * randomRange(3, 7) draws randomBelow(4) and adds 3; max must be greater than min.
   */
  public static final int randomRange(int min, int max)
  {
    return randomBelow(max - min) + min;
  }

  private static int abs(int value)
  {
    return value < 0 ? -value : value;
  }

  public static final int clamp(int value, int min, int max)
  {
    if (value < min) return min;
    if (value > max) return max;
    return value;
  }

  // Approximate length of the vector (x, y) without a square root
  public static final int approxHypot(int x, int y)
  {
    int ax = x < 0 ? -x : x;
    int ay = y < 0 ? -y : y;
    int minVal = ax < ay ? ax : ay;
    int maxVal = ax < ay ? ay : ax;
    // Weights the larger side by 246/256 and the smaller by 102/256 through shifts, then shifts
    // the whole sum, since addition binds tighter than >>. For (3, 4): 4*246 + 3*102 = 1290, and
    // 1290 >> 8 = 5.
    return (maxVal << 8) + (maxVal << 3) - (maxVal << 4) - (maxVal << 1) + ((minVal << 7) - (minVal << 5) + (minVal << 3) - (minVal << 1)) >> 8;
  }

  // Integer square root, bit by bit
  private static int sqrtFixed(int n)
  {
    // Builds the root one bit at a time from bit 15 down, subtracting (2*approx + step) * step
    // from the remainder each time a bit is accepted.
    int shift = 16; int approx = 0; int diff = 0;

    while (shift > 0)
    {
      // Trace for 25: bit 2 takes 16 and leaves 9, bit 1 is rejected, and at bit 0 the remainder
      // is exactly 0, so the result is 4 | 1 = 5.
      diff = n - (approx << shift);
      shift--;

      if (diff > 0)
      {
        int step = 1 << shift;
        int remainder;
        if ((remainder = diff - (step << shift)) > 0)
        {
          n = remainder;

          approx |= step;
        }
        else if (remainder == 0)
        {
          // An exact fit returns at once without testing the lower bits.
          return approx | step;
        }
      }
    }

    return approx;
  }

  // Returns the segment parameter (0..256) where the segment meets the circle, or -1
  public static final int lineCircleHit(int x1, int y1, int x2, int y2, int cx, int cy, int radius) {
    // Solves |P1 + t(P2 - P1) - C|^2 = r^2 as a quadratic in t, with a and b below and the
    // constant term folded into the discriminant.
    int dx = x2 - x1;
    int dy = y2 - y1;
    int a = dx * dx + dy * dy;
    int b = 2 * (dx * (x1 - cx) + dy * (y1 - cy));
    int discriminant = b * b - 4 * a * ((x1 - cx) * (x1 - cx) + (y1 - cy) * (y1 - cy) - radius * radius);

    int t;
    // A zero-length segment or a miss returns -1.
    if ((a <= 0) || (discriminant < 0)) {
      t = -1;
    } else {
      // Both roots are computed as t*256, and the one with the smaller magnitude, the crossing
      // nearer P1, is kept. Example: segment (0,0)-(10,0), centre (5,0), radius 2 gives a=100,
      // b=-100, discriminant 1600 and root 40, so the candidates are 179 and 76 and 76 is
      // returned, about 3 units along.
      t = discriminant == 0 ? -(b << 8) / (2 * a) : (abs((-b + sqrtFixed(discriminant) << 8) / (2 * a)) < abs((-b - sqrtFixed(discriminant) << 8) / (2 * a)) ? (-b + sqrtFixed(discriminant) << 8) / (2 * a) : (-b - sqrtFixed(discriminant) << 8) / (2 * a));
    }
    // Values outside 0..256 lie past an end of the segment and are reported as -1.
    return t < 0 ? -1 : t > 256 ? -1 : t;
  }

  // Arctangent in degrees of a ratio scaled by 256
  private static final int atanFixed(int n) {
    int absN = n >> 8 > 0 ? n : -n;
    // n is the tangent times 256: n below 256 takes the first formula and larger n the second,
    // which subtracts from 90*256, and both yield whole degrees. For example, n=128 gives 7334/274
    // = 26, and n=512 gives (23040 - 6852) >> 8 = 63.
    if (absN <= 1)
      return (n * 14668 >> 8) / (256 + (72 * (n * n >> 8) >> 8));
    return 23040 - n * 14668 / ((n * n >> 8) + 72) >> 8;
  }

  /**
   * Handles the axes directly, then takes atanFixed of |y|/|x| and places it in the right
   * quadrant. Example: y=-1, x=2 gives n=128, atan 26 and a result of 360 - 26 = 334.
   */
  public static final int atan2Deg(int y, int x)
  {
    if ((y == 0) && (x == 0)) return 0;
    if (y == 0) return x > 0 ? 0 : 180;
    if (x == 0) return y > 0 ? 90 : 270;
    if ((y < 0) && (x < 0)) return 180 + atanFixed((-y << 8) / -x);
    if ((y > 0) && (x < 0)) return 180 - atanFixed((y << 8) / -x);
    if ((y < 0) && (x > 0)) return 360 - atanFixed((-y << 8) / x);
    return atanFixed((y << 8) / x);
  }

  /**
   * Folds any angle, negatives included, into 0..359 and mirrors it into the 0..90 table. For
   * example, 135 reads sinTable[45] = 178, and -30 becomes 330, giving -sinTable[30] = -128.
   */
  public static final int sinDeg(int deg)
  {
    while (deg < 0) deg += 360;
    int val = deg % 360;
    if ((val >= 0) && (val < 90)) return sinTable[val];
    if ((val >= 90) && (val < 180)) return sinTable[-val + 180];
    if ((val >= 180) && (val < 270)) return -sinTable[val - 180];
    return -sinTable[-val + 360];
  }

  /**
   * Uses sinDeg's lookup after subtracting 90, so it returns the same value as sinDeg(deg - 90);
   * e.g. 180 reads sinTable[90] = 256 and 90 gives 0.
   */
  public static final int cosDeg(int deg) {
    deg -= 90;
    while (deg < 0) deg += 360;
    int val = deg % 360;
    if ((val >= 0) && (val < 90)) return sinTable[val];
    if ((val >= 90) && (val < 180)) return sinTable[-val + 180];
    if ((val >= 180) && (val < 270)) return -sinTable[val - 180];
    return -sinTable[-val + 360];
  }

  /**
   * Opens /0.mid to /3.mid as music players and /10.wav to /19.wav as effect players, each with
   * the Atlantis instance as listener. A failing MIDI file only leaves its own slot null. Any
   * exception among the WAVs ends the loop through the outer catch, leaving that slot and later
   * ones unset.
   */
  public static final void loadAudio()
  {
    sfxPlayers = new Player[10];
    sfxStreams = new InputStream[10];
    musicPlayers = new Player[4];
    musicStreams = new InputStream[4];
    try
    {
      for (int i = 0; i < 4; i++) {
        try {
          musicStreams[i] = openResource(new StringBuffer().append("/").append(String.valueOf(0 + i)).append(".mid").toString());
          if (musicStreams[i] != null) {
            musicPlayers[i] = Manager.createPlayer(musicStreams[i], "audio/midi");
            musicPlayers[i].addPlayerListener(Atlantis.sInstance);
          }
        }
        catch (Exception ex) {
        }
      }
      for (int i = 0; i < 10; i++) {
        sfxStreams[i] = openResource(new StringBuffer().append("/").append(String.valueOf(10 + i)).append(".wav").toString());
        sfxPlayers[i] = Manager.createPlayer(sfxStreams[i], "audio/x-wav");
        sfxPlayers[i].addPlayerListener(Atlantis.sInstance);
      }
    }
    catch (Exception e)
    {
    }

    // Priority per effect slot, indexed by track - 10.
    sfxPriorities[8] = 0;
    sfxPriorities[0] = 1;
    sfxPriorities[1] = 1;
    sfxPriorities[2] = 1;
    sfxPriorities[6] = 2;
    sfxPriorities[3] = 3;
    sfxPriorities[4] = 4;
    sfxPriorities[5] = 4;
    sfxPriorities[7] = 2;
    sfxPriorities[9] = 1;
  }

  public static final void yieldThread()
  {
    Thread.yield();
  }

  /**
   * Selects the preloaded player for track and moves it to PREFETCHED. It caps the volume at 100
   * for effects and 75 for music.
   */
  private static void prepareTrack(int track)
  {
    // Leaves the existing player untouched when the same effect track is current but not started.
    if ((currentTrack != Integer.MAX_VALUE) && (track == currentTrack) && (currentPlayer.getState() != Player.STARTED) && (isSfxTrack(currentTrack)))
    {
      return;
    }
    try
    {
      if (isMusicTrack(track))
        currentPlayer = musicPlayers[(track - 0)];
      else if (isSfxTrack(track)) {
        currentPlayer = sfxPlayers[(track - 10)];
      }
      // playTrack calls this just after releaseAudio has nulled currentPlayer, so a track outside
      // both ranges or an empty slot stops here with no player.
      if (currentPlayer == null) return;

      currentPlayer.realize();
      currentPlayer.prefetch();

      // Volume control is optional for MIDP players; without one the level is left as it is.
      VolumeControl vc = (VolumeControl)currentPlayer.getControl("VolumeControl");

      if (vc == null)
        return;
      if (!isMusicTrack(track))
      {
        setVolumeLimit(vc, 100);
      }
      else {
        setVolumeLimit(vc, 75);
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Only lowers the level: 90 against a cap of 75 becomes 75, while 60 stays 60.
   */
  private static void setVolumeLimit(VolumeControl vc, int maxVolume)
  {
    if (vc.getLevel() > maxVolume)
      vc.setLevel(maxVolume);
  }

  /**
   * Starts a music track looping forever or an effect once, replacing whatever is current when the
   * checks below allow it.
   */
  public static final void playTrack(int track)
  {
    boolean isMusic = isMusicTrack(track);
    boolean isSfx = isSfxTrack(track);

    // With both switches off nothing plays. With only effects on, music tracks 0 and 2 still pass,
    // because the music switch blocks only 1 and 3.
    if (!sfxEnabled && !musicEnabled) {
      return;
    }
    if ((isSfx) && (!sfxEnabled)) {
      return;
    }
    if ((isMusic) && (!musicEnabled) && (isLevelMusic(track))) {
      return;
    }
    // A track in 0..4 that is already current and playing is not restarted.
    if ((track >= 0) && (track <= 4) && (currentTrack == track) && (currentPlayer.getState() == Player.STARTED)) {
      return;
    }
    // A track is accepted if it is music, if nothing is current, if effects may cut in over
    // current music, if there is no player, or if the same effect is asked for again. A different
    // effect while another effect is current is dropped.
    if ((isMusic) || (currentTrack == Integer.MAX_VALUE) || ((sfxEnabled) && ((isMusicTrack(currentTrack)))) || (currentPlayer == null) || ((track == currentTrack) && (sfxPriorities[(track - 10)] >= sfxPriorities[(currentTrack - 10)])))
    {
      // The same track with a live player is restarted as is, skipping release and re-prefetch.
      if ((currentTrack != track) || (currentPlayer == null)) {
        releaseAudio();
        prepareTrack(track);
      }
      try
      {
        if (isMusic) currentPlayer.setLoopCount(-1);
        if (isSfx) currentPlayer.setLoopCount(1);
        // Records the outgoing track so resumeTrack can return to it.
        lastTrack = currentTrack;
        currentPlayer.start();
        // Set only after start returns; an exception leaves currentTrack as it was.
        currentTrack = track;
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Unlike releaseAudio, keeps currentPlayer and currentTrack so resumeTrack can restart the same
   * player; deallocate returns it to REALIZED and start prefetches it again.
   */
  public static final void stopAudio() {
    if (currentTrack != Integer.MAX_VALUE) {
      lastTrack = currentTrack;
    }
    if (currentPlayer == null) return;
    try {
      currentPlayer.stop();
      currentPlayer.deallocate();
    }
    catch (Exception e) {
    }
  }

  /**
   * Falls back to the current track when no earlier track was recorded.
   */
  public static final void resumeTrack() {
    if ((lastTrack == -1) || (lastTrack == Integer.MAX_VALUE))
      lastTrack = currentTrack;
    playTrack(lastTrack);
  }

  /**
   * Stops, frees and forgets the current player, so the next playTrack prepares one from scratch.
   */
  public static final void releaseAudio()
  {
    if (currentPlayer == null) return;
    try {
      currentPlayer.stop();
      currentPlayer.deallocate();
    }
    catch (Exception e) {
    }
    currentTrack = Integer.MAX_VALUE;
    currentPlayer = null;
  }

  /**
   * Music occupies tracks 0..3, matching the four musicPlayers slots.
   */
  public static final boolean isMusicTrack(int track) {
    if ((track >= 0) && (track < 4)) return true;
    return false;
  }

  /**
   * The only tracks that musicEnabled blocks in playTrack.
   */
  private static boolean isLevelMusic(int track) {
    if ((track == 1) || (track == 3)) return true;
    return false;
  }

  /**
   * Effects occupy 10..19, matching sfxPlayers at index track - 10.
   */
  private static boolean isSfxTrack(int track) {
    if ((track >= 10) && (track < 20)) return true;
    return false;
  }

  /**
   * Looks the resource up through the Atlantis instance's class; a missing file gives null.
   */
  private static InputStream openResource(String filename) {
    return Atlantis.sInstance.getClass().getResourceAsStream(filename);
  }

  /**
   * A missing file yields a DataInputStream over null, which fails on its first read.
   */
  public static final DataInputStream openDataStream(String filename) {
    return new DataInputStream(Atlantis.sInstance.getClass().getResourceAsStream(filename));
  }

  /**
   * Reads count values into table[start..start+count-1]. Each is decoded by encoding: 0 signed
   * byte, 1 signed short, 2 int, 3 unsigned byte, anything else unsigned short. offset is added to
   * each value, and a read error stops quietly, leaving later entries untouched.
   */
  public static final void readIntTable(int[] table, int start, int count, int encoding, DataInputStream input, int offset) {
    try {
      int end = count + start;
      for (int i = start; i < end; i++) {
        int val = 0;
        switch (encoding) {
        case 0:
          val = input.readByte();
          break;
        case 1:
          val = input.readShort();
          break;
        case 2:
          val = input.readInt();
          break;
        case 3:
          val = input.readUnsignedByte();
          break;
        case 4:
        default:
          val = input.readUnsignedShort();
        }

        table[i] = (val + offset);
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Same decoding as readIntTable, stored into a short array.
   */
  public static final void readShortTable(short[] table, int start, int count, int encoding, DataInputStream input, int offset) {
    try {
      int end = count + start;
      for (int i = start; i < end; i++) {
        int val = 0;
        switch (encoding) {
        case 0:
          val = input.readByte();
          break;
        case 1:
          val = input.readShort();
          break;
        case 2:
          val = input.readInt();
          break;
        case 3:
          val = input.readUnsignedByte();
          break;
        case 4:
        default:
          val = input.readUnsignedShort();
        }

        // The cast keeps only the low 16 bits, so larger sums wrap; 40000 becomes -25536.
        table[i] = (short)(val + offset);
      }
    }
    catch (Exception e) {
    }
  }

  public static final int readBigEndianInt(byte[] bytes, int offset)
  {
    // The first byte is not masked, so its sign becomes the result's sign; bytes 0x80, 0, 0, 1
    // read as -2147483647.
    return ((bytes[offset] << 8 | bytes[(offset + 1)] & 0xFF) << 8 | bytes[(offset + 2)] & 0xFF) << 8 | bytes[(offset + 3)] & 0xFF;
  }

  /**
   * Writes value most significant byte first and returns the index just past the four bytes, so
   * calls can be chained on one buffer.
   */
  public static final int writeBigEndianInt(byte[] bytes, int offset, int value)
  {
    bytes[(offset++)] = (byte)(0xFF & value >> 24);
    bytes[(offset++)] = (byte)(0xFF & value >> 16);
    bytes[(offset++)] = (byte)(0xFF & value >> 8);
    bytes[(offset++)] = (byte)(0xFF & value);
    return offset;
  }

  public static final void loadFontImage()
  {
    fontImage = Sprite.getImage(31);
  }

  /**
   * Width is the gap to the next charOffsets entry, e.g. glyph 1 is 12 - 2 = 10 pixels. Bytes are
   * taken as 0..255, and the listed codes override the table: 139 and 143 advance 5, and the
   * others advance nothing.
   */
  private static int charAdvance(int ch)
  {
    int idx = ch + (ch < 0 ? 256 : 0);
    switch (idx) {
    case 139:
    case 143:
      return 5;
    case 140:
    case 141:
    case 142:
    case 144:
    case 145:
    case 146:
      return 0;
    }
    return charOffsets[(idx + 1)] - charOffsets[idx];
  }

  /**
   * Sums glyph advances over buffer[start..end-1]; an empty range measures 0.
   */
  private static int measureBytes(byte[] buffer, int start, int end) {
    int width = 0;
    for (int i = start; i < end; i++) {
      width += charAdvance(buffer[i]) + 0;
    }
    return width - 0;
  }

  /**
   * Clips to one glyph cell 15 pixels high and draws the whole font image shifted left by the
   * glyph's offset, so only that glyph shows. The clip stays set for the caller.
   */
  private static void drawGlyph(Graphics gfx, int ch, int x, int y) {
    int idx = ch + (ch < 0 ? 256 : 0);
    // Codes 139 and above can move the pen but draw nothing.
    if (idx >= 139) return;
    short glyphX = charOffsets[idx];
    gfx.setClip(x, y, charOffsets[(idx + 1)] - glyphX, 15);
    gfx.drawImage(fontImage, x - glyphX, y - 0, 0);
  }

  /**
   * Measures the line first so the anchor can move its start: HCENTER shifts left by half the
   * width, RIGHT by the full width, and anything else keeps x as the left edge.
   */
  private static void drawTextLine(Graphics gfx, byte[] buffer, int start, int end, int x, int y, int anchor)
  {
    int lineWidth = measureBytes(buffer, start, end);
    if ((anchor & Graphics.HCENTER) != 0)
      x -= lineWidth / 2;
    else if ((anchor & Graphics.RIGHT) != 0) {
      x -= lineWidth;
    }
    for (int i = start; i < end; i++) {
      drawGlyph(gfx, buffer[i], x, y);
      x += charAdvance(buffer[i]) + 0;
    }
  }

  /**
   * Removes the stored record and zeroes the progress, upgrades and best values that saveGame
   * writes; a missing store is ignored.
   */
  public static final void deleteSaveData() {
    try {
      RecordStore.deleteRecordStore("ASPstore");
    } catch (Exception e) {
    }
    LevelScene.levelCounter = 0;
    LevelScene.levelIndex = 0;

    LevelScene.stateFlag = 0;
    LevelScene.player.bonusCount = 0;
    LevelScene.player.aimLineLevel = 0;
    LevelScene.player.powerLevel = 0;
    LevelScene.player.magnetLevel = 0;
    LevelScene.player.brakeLevel = 0;
    LevelScene.player.chargeMaxLevel = 0;

    LevelScene.score = 0;
    LevelScene.bestScore = 0;
    LevelScene.bestLevel = 0;
    LevelScene.bestStage = 0;
  }

  /**
   * Checks the store list by name without opening anything; listRecordStores gives null when the
   * MIDlet has no stores.
   */
  public static final boolean hasSaveData() {
    String[] records = RecordStore.listRecordStores();
    if (records == null) return false;
    for (int i = 0; i < records.length; i++) {
      if ("ASPstore".equals(records[i])) return true;
    }
    return false;
  }

  /**
   * Opening with create set to true makes an empty store if none exists, in which case
   * getRecord(1) throws and null is returned.
   */
  private static byte[] readSaveRecord()
  {
    byte[] data = null;
    try
    {
      RecordStore store = RecordStore.openRecordStore("ASPstore", true);
      data = store.getRecord(1);
      store.closeRecordStore();
    } catch (Exception e) {
    }
    return data;
  }

  /**
   * Fields are parsed in the order saveGame writes them, so adding or moving a field means
   * changing both methods together. A null record makes the String constructor throw; that is
   * caught and leaves saveData null, so nothing is assigned.
   */
  public static final void loadGame(boolean restoreBest)
  {
    if (!hasSaveData()) return;
    saveData = null;
    try {
      saveData = new String(readSaveRecord());
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (saveData != null) {
      // Resets the cursor so readSaveInt starts at the first character.
      saveCursor = 0;

      // A malformed field throws NumberFormatException, which is not caught here.
      LevelScene.levelCounter = readSaveInt();
      LevelScene.levelIndex = readSaveInt();

      LevelScene.stateFlag = (byte)readSaveInt();
      LevelScene.player.bonusCount = readSaveInt();
      LevelScene.player.aimLineLevel = readSaveInt();
      LevelScene.player.powerLevel = readSaveInt();
      LevelScene.player.magnetLevel = readSaveInt();
      LevelScene.player.brakeLevel = readSaveInt();
      LevelScene.player.chargeMaxLevel = readSaveInt();

      LevelScene.score = readSaveInt();

      // The flag is always read to keep the cursor aligned, even when GameFlow.currentState is not
      // 1 and the value is dropped.
      boolean vibration = readSaveBool();
      if (GameFlow.currentState == 1) {
        vibrationEnabled = vibration;
      }

      // Best values are restored only when restoreBest is true.
      if (restoreBest) {
        LevelScene.bestScore = readSaveInt();
        LevelScene.bestLevel = readSaveInt();
        LevelScene.bestStage = readSaveInt();
      }
    }
    // Stage is forced to 0 in practice, whether or not a save was read.
    if (LevelScene.practiceMode)
      LevelScene.stateFlag = 0;
    saveData = null;
    GameCanvas.freeMemory();
  }

  // Reads the next comma-terminated field of the save string
  private static int readSaveInt() {
    // The cursor holds the previous comma, so the field starts one past it. For "12,3," the first
    // call reads "12" and leaves the cursor at 2; the second reads "3" and leaves it at 4.
    int nextCursor = saveCursor == 0 ? 0 : saveCursor + 1;
    saveCursor = saveData.indexOf(44, nextCursor);
    return Integer.parseInt(saveData.substring(nextCursor, saveCursor));
  }

  /**
   * Same field walk as readSaveInt; only the exact text true gives true.
   */
  private static boolean readSaveBool() {
    int nextCursor = saveCursor == 0 ? 0 : saveCursor + 1;
    saveCursor = saveData.indexOf(44, nextCursor);
    return saveData.substring(nextCursor, saveCursor).equals("true");
  }

  /**
   * Writes fourteen comma-terminated fields into record 1; practice games never save.
   */
  public static final void saveGame() {
    if (LevelScene.practiceMode) return;
    saveData = new StringBuffer().append(LevelScene.levelCounter).append(",").append(LevelScene.levelIndex).append(",").append(LevelScene.stateFlag).append(",").append(LevelScene.player.bonusCount).append(",").append(LevelScene.player.aimLineLevel).append(",").append(LevelScene.player.powerLevel).append(",").append(LevelScene.player.magnetLevel).append(",").append(LevelScene.player.brakeLevel).append(",").append(LevelScene.player.chargeMaxLevel).append(",").append(LevelScene.score).append(",").append(vibrationEnabled).append(",").append(LevelScene.bestScore).append(",").append(LevelScene.bestLevel).append(",").append(LevelScene.bestStage).append(",").toString();

    byte[] bytes = saveData.getBytes();
    try {
      RecordStore store = RecordStore.openRecordStore("ASPstore", true);
      // A fresh store gets its first record through addRecord, which RMS numbers 1; later saves
      // overwrite record 1.
      if (store.getNumRecords() == 0) {
        store.addRecord(bytes, 0, bytes.length);
      } else {
        store.setRecord(1, bytes, 0, bytes.length);
      }
      store.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  /**
   * Loads the strings from resource e plus the sprite and image used for text; must run before
   * appendString, drawText or drawNumber.
   */
  public static final void initText()
  {
    loadTextData("e");
    spriteFont = Sprite.spawn(16);
    digitImage = Sprite.getImage(33);
  }

  /**
   * Resource layout: an int byte count, a short string count, one length delta per string, then
   * the glyph bytes. textOffsets gets count + 1 entries so every string i has an end at i + 1, and
   * on any failure both arrays stay null.
   */
  private static void loadTextData(String filename)
  {
    textOffsets = null;
    textData = null;
    try
    {
      DataInputStream stream;
      int dataLength = (stream = 

        new DataInputStream(Atlantis.sInstance.getClass().getResourceAsStream(filename))).readInt();
      short offsetCount = stream.readShort();

      textData = new byte[dataLength];
      textOffsets = new int[offsetCount + 1];

      int accumulatedOffset = 0;
      textOffsets[0] = 0;
      for (int i = 1; i < textOffsets.length; i++) {
        int val;
        // A non-negative byte is the delta itself. A negative one is joined with the next unsigned
        // byte and negated, so 0xFF 0x00 gives -(-256) = 256.
        if ((val = stream.readByte()) < 0)
          val = -(val << 8 | stream.readUnsignedByte());
        accumulatedOffset += val;
        textOffsets[i] = accumulatedOffset;
      }

      stream.readFully(textData, 0, dataLength);
      stream.close();

      // Write the version into the end of string 343 and the centred app name into string 343
      int verOffset = textOffsets[344] - 6;
      // Up to six version characters are converted. Unused slots get filler -115, code 141, which
      // has zero width and is never drawn.
      int verLen = Atlantis.sAppVersion.length();
      for (int i = 0; i < 6; i++) {
        textData[(verOffset + i)] = (i < verLen ? charToByte(Atlantis.sAppVersion.charAt(i)) : -115);
      }

      int nameOffset = textOffsets[343];
      int nameLen = Atlantis.sAppName.length();
      // Centres the name in 32 columns: an 8-character name covers columns 12..19, and the rest
      // get the same filler.
      int startCol = 16 - nameLen / 2;
      for (int i = 0; i < 32; i++) {
        textData[(nameOffset + i)] = (i >= startCol && i < startCol + nameLen ? charToByte(Atlantis.sAppName.charAt(i - startCol)) : -115);
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * The next append writes from the start; old bytes remain until overwritten.
   */
  public static final void resetOutBuffer() {
    outLength = 0;
  }

  /**
   * A negative index adds nothing, so callers can pass -1 for no string.
   */
  public static final void appendString(int index)
  {
    if (index < 0) return;

    int start = textOffsets[index];
    int end = textOffsets[(index + 1)];

    for (int i = start; i < end; i++) {
      outBuffer[outLength] = textData[i];
      outLength++;
    }
  }

  // Maps a character to its glyph index in the font
  private static byte charToByte(char c) {
    // Unlisted characters map to 0, the same code as '!'. Ranges shift by fixed bases: 'b' gives
    // 56, 'A' gives 28, '0' gives 14 and '-' gives 11, which appendIntPadded relies on.
    byte result = 0;
    if ((c >= 'a') && (c <= 'z'))
      result = (byte)(c - 'a' + '7');
    else if ((c >= 'A') && (c <= 'Z')) {
      result = (byte)(c - 'A' + '\034');
    }
    else if ((c >= '+') && (c <= ';'))
      result = (byte)(c - '+' + '\t');
    else if ((c >= '!') && (c <= ')'))
      result = (byte)(c - '!');
    else if ((c >= '\u00c7') && (c <= '\u00cf'))
      result = (byte)(c - '\u00c7' + ']');
    else if ((c >= '\u00e7') && (c <= '\u00ef')) {
      result = (byte)(c - '\u00e7' + 't');
    }else switch (c)
      {
      // Newline maps to code 146, which the wrapping code treats as a line end; space maps to code
      // 139, a break point.
      case '\n':
        result = -110;
        break;
      case ' ':
        result = -117;
        break;
      case '?':
        result = 26;
        break;
      case '@':
        result = 27;
        break;
      case '_':
        result = 54;
        break;
      case '\u00a1':
        result = 81;
        break;
      case '\u00a3':
        result = 82;
        break;
      case '\u00a9':
        result = 83;
        break;
      case '\u00aa':
        result = 84;
        break;
      case '\u00ab':
        result = 85;
        break;
      case '\u00ae':
        result = -119;
        break;
      case '\u00ba':
        result = 86;
        break;
      case '\u00bb':
        result = 87;
        break;
      case '\u00bf':
        result = 88;
        break;
      case '\u00c0':
        result = 89;
        break;
      case '\u00c1':
        result = 90;
        break;
      case '\u00c2':
        result = 91;
        break;
      case '\u00c4':
        result = 92;
        break;
      case '\u00d1':
        result = 102;
        break;
      case '\u00d2':
        result = 103;
        break;
      case '\u00d3':
        result = 104;
        break;
      case '\u00d4':
        result = 105;
        break;
      case '\u00d6':
        result = 106;
        break;
      case '\u00d9':
        result = 107;
        break;
      case '\u00da':
        result = 108;
        break;
      case '\u00db':
        result = 109;
        break;
      case '\u00dc':
        result = 110;
        break;
      case '\u00df':
        result = 111;
        break;
      case '\u00e0':
        result = 112;
        break;
      case '\u00e1':
        result = 113;
        break;
      case '\u00e2':
        result = 114;
        break;
      case '\u00e4':
        result = 115;
        break;
      case '\u00f1':
        result = 125;
        break;
      case '\u00f2':
        result = 126;
        break;
      case '\u00f3':
        result = 127;
        break;
      case '\u00f4':
        result = -128;
        break;
      case '\u00f6':
        result = -127;
        break;
      case '\u00f9':
        result = -126;
        break;
      case '\u00fa':
        result = -125;
        break;
      case '\u00fb':
        result = -124;
        break;
      case '\u00fc':
        result = -123;
        break;
      case '\u201c':
        result = -122;
        break;
      case '\u201e':
        result = -121;
        break;
      case '\u20ac':
        result = -120;
        break;
      case '\u2122':
        result = -118;
      }
    return result;
  }

  /**
   * Width 0 means no padding: as many digits as the number has.
   */
  public static final void appendInt(int number)
  {
    appendIntPadded(number, 0);
  }

  private static void appendIntPadded(int number, int width)
  {
    // A negative number gets a leading minus glyph, code 11, before its digits.
    if (number < 0) {
      number = -number;
      outBuffer[outLength] = 11;
      outLength += 1;
    }

    int digits = 1;
    int temp = number;
    while ((temp /= 10) > 0) digits++;

    // When a fixed width is too small, the whole field is filled with code 23, the glyph
    // charToByte gives '9'; 1234 in width 3 becomes 999.
    boolean overflow = (width > 0) && (digits > width);
    if (width <= 0) width = digits;

    // Fills from the right end; 7 in width 3 writes codes 14, 14, 21, which read as 007.
    for (int i = width - 1; i >= 0; i--) {
      outBuffer[(outLength + i)] = (overflow ? 23 : (byte)(14 + number % 10));
      number /= 10;
    }

    outLength += width;
  }

  public static final int measureBuffer()
  {
    return measureBytes(outBuffer, 0, outLength);
  }

  /**
   * Copies the string into tempBuffer before measuring, so the string must fit in its 256 bytes.
   */
  public static final int measureStringId(int index)
  {
    int start = textOffsets[index];
    int end = textOffsets[(index + 1)];
    for (int i = start; i < end; i++) {
      tempBuffer[(i - start)] = textData[i];
    }
    return measureBytes(tempBuffer, 0, end - start);
  }

  // Draws the output buffer, inserting line breaks where it exceeds maxWidth
  public static final void drawBufferLines(Graphics gfx, int x, int y, int maxWidth, int anchor)
  {
    // Breaks outBuffer into lines by writing code 146 into it, either over a break point or as an
    // inserted byte. Afterwards the buffer itself holds the breaks, and outLength may have grown.
    int lastBreakPos = 0;
    int lineStart = 0;

    for (int i = 0; i < outLength; i++)
    {
      int ch = outBuffer[i] + (outBuffer[i] < 0 ? 256 : 0);
      // The text since the last break no longer fits, so a break byte is inserted before the last
      // character and the scan restarts there.
      if (measureBytes(outBuffer, lastBreakPos, i + 1) > maxWidth)
      {
        lastBreakPos = i - 1;
        outLength += 1;
        for (int j = outLength; j > lastBreakPos; j--) {
          outBuffer[j] = outBuffer[(j - 1)];
        }
        outBuffer[lastBreakPos] = -110;
        // The loop increment brings i back onto the inserted break.
        i = lastBreakPos - 1;
      }
      else
      {
        // At a break point or the end, the position is remembered if the line still fits.
        // Otherwise the last remembered point becomes a line end and the scan resumes from it.
        if ((ch == 139) || (ch == 140) || (ch == 142) || (ch == 144) || (i == outLength - 1))
        {
          if (measureBytes(outBuffer, lineStart, i + 1) <= maxWidth) {
            lastBreakPos = i;
          }
          else {
            outBuffer[lastBreakPos] = -110;
            i = lastBreakPos - 1;
            ch = outBuffer[i] + (outBuffer[i] < 0 ? 256 : 0);
          }
        }

        // A line end or the final byte draws lineStart..i inclusive and moves down 17 pixels. The
        // next line starts at this zero-width line-end byte.
        if ((ch == 146) || (i == outLength - 1)) {
          drawTextLine(gfx, outBuffer, lineStart, i + 1, x, y, anchor);
          lineStart = i;
          y += 17;
        }
      }
    }
  }

  public static final void drawText(Graphics gfx, int x, int y, int anchor)
  {
    drawBufferLines(gfx, x, y, GameCanvas.textWidth, anchor);
  }

  /**
   * Replaces any buffered text with the one string and draws it wrapped to GameCanvas.textWidth.
   */
  public static final void drawStringAt(Graphics gfx, int index, int x, int y, int anchor)
  {
    if (index < 0) return;
    resetOutBuffer();
    appendString(index);
    drawText(gfx, x, y, anchor);
  }

  /**
   * Counts the lines of a string wrapped to maxWidth the way drawTextBox lays them out, without
   * changing textData. pos holds the last break point that still fit; when a later one overflows,
   * the line ends there and scanning resumes just after it.
   */
  public static final int countLines(int index, int maxWidth)
  {
    int lineCount = 0;

    int pos = 0; int lineStart = 0;

    int start = textOffsets[index];
    int end = textOffsets[(index + 1)];

    lineStart = start;

    for (int i = start; i < end; i++)
    {
      int ch;
      if (((ch = textData[i] + (textData[i] < 0 ? 256 : 0)) == 139) || (ch == 140) || (ch == 142) || (ch == 144) || (ch == 146) || (i == end - 1))
      {
        if (measureBytes(textData, lineStart, i + 1) > maxWidth) {
          lineCount++;

          // The loop increment moves i to pos + 1, the first byte of the new line.
          i = pos;
          lineStart = pos + 1;
          continue;
        } else {
          pos = i;
        }
      }

      if ((ch == 146) || (i == end - 1))
      {
        lineCount++;
        lineStart = i;
      }
    }

    return lineCount;
  }

  /**
   * Lays out the string with the same wrapping as countLines, skips the first startLine lines and
   * draws at most height / 17 of them; height 60 shows 3 lines.
   */
  public static final void drawTextBox(Graphics gfx, int index, int startLine, int x, int y, int maxWidth, int height, int anchor)
  {
    int visibleLines = height / 17;
    int pos = 0; int lineStart = 0; int line = 0;

    int start = textOffsets[index];
    int end = textOffsets[(index + 1)];

    lineStart = start;

    for (int i = start; i < end; i++)
    {
      int ch;
      if (((ch = textData[i] + (textData[i] < 0 ? 256 : 0)) == 146) || (ch == 139) || (ch == 140) || (ch == 142) || (ch == 144) || (i == end - 1))
      {
        if (measureBytes(textData, lineStart, i + 1) > maxWidth)
        {
          if (line >= startLine) {
            // An overflowing line is drawn only up to pos, leaving out the break character itself.
            drawTextLine(gfx, textData, lineStart, pos, x, y, anchor);
            y += 17;
          }
          line++;

          i = pos;
          lineStart = pos + 1;
          continue;
        }
        else {
          pos = i;
        }
      }

      if ((ch == 146) || (i == end - 1))
      {
        if (line >= startLine) {
          drawTextLine(gfx, textData, lineStart, i + 1, x, y, anchor);
          y += 17;
        }
        line++;
        lineStart = i;
      }

      // Stops once the visible area is full instead of walking the rest of the string.
      if (line >= startLine + visibleLines)
        return;
    }
  }

  /**
   * Draws frame 21 at the left, frame 20 after the last digit cell, and the digits in 7-pixel
   * cells of digitImage, where digit d sits at x = 7*d. Negative numbers show as 0 and fewer than
   * two digits are raised to two, so 5 shows as 05. Extra digits are dropped from the left, so 123
   * in two digits shows 23.
   */
  public static final void drawNumber(Graphics gfx, int left, int top, int number, int digits)
  {
    int x = left; int y = top;

    spriteFont.start(21);
    spriteFont.paint(x, y, gfx);

    if (number < 0) {
      number = 0;
    }
    if (digits < 2) {
      digits = 2;
    }
    int textDigits = 1;
    int temp = number;
    while ((temp /= 10) > 0) textDigits++;

    int displayDigits = digits <= 0 ? textDigits : digits;

    spriteFont.start(20);
    spriteFont.paint(left + 3 + (displayDigits - 1) * 7, top, gfx);

    x = left + (3 + (displayDigits - 1) * 7);
    // Works right to left, one cell per digit, taking number % 10 each time.
    for (int i = displayDigits - 1; i >= 0; i--) {
      gfx.setClip(x, y, 7, 17);
      gfx.drawImage(digitImage, x - number % 10 * 7, y - 0, 0);
      x -= 7;
      number /= 10;
    }
  }

  public static final void initDisplay() {
    display = Display.getDisplay(Atlantis.sInstance);
  }

  /**
   * Requires initDisplay to have run first.
   */
  public static final void vibrate(int duration) {
    if (vibrationEnabled)
      display.vibrate(duration);
  }
}
