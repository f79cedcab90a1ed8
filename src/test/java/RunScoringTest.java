import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** LevelScene.resolveRunAt on the chain of a loaded level: the score of a run. */
public class RunScoringTest {

    @BeforeClass
    public static void play() throws InterruptedException {
        Emulator.title();
        Emulator.playLevel(1);
    }

    private static int rolling() {
        int count = 0;
        while (count < LevelScene.spriteCount && LevelScene.sprites[count].hasFlag(1)) count++;
        return count;
    }

    /** How much the last scored run raised chainLength; the rolling chain may raise it too. */
    private static int chainGain;

    /** Scores a run of the given length in the chain, away from its special balls. */
    private static int scoreOf(int length, boolean silent, int streak) {
        while (rolling() < length + 4) {
            // An empty charge makes the level roll in its next batch.
            LevelScene.chargeLevel = 0;
            Emulator.tick(2);
        }
        for (int i = 1; i <= length + 2; i++) LevelScene.sprites[i].frameIndex = i % 2;
        LevelScene.streak = streak;
        LevelScene.chainCount = 0;
        LevelScene.lastBonusTier = 10;
        int before = LevelScene.score, chain = LevelScene.chainLength;
        LevelScene.resolveRunAt(2, length + 1, silent);
        chainGain = LevelScene.chainLength - chain;
        return LevelScene.score - before;
    }

    @Test
    public void runsOfThreeOrMoreScoreAsTheCommentSays() {
        // 100 per ball beyond three, 300 while the streak is under 3, 100 * chainCount * length.
        assertEquals(100 + 300 + 400, scoreOf(4, false, 0));
        // From the third run in a row the streak term is 100 + 100 * streak.
        assertEquals(0 + 400 + 300, scoreOf(3, false, 2));
        assertEquals(3, LevelScene.bestStreak);
    }

    @Test
    public void silentAndShortRunsScoreNothing() {
        assertEquals(0, scoreOf(3, true, 0));
        assertEquals("silent runs still count towards the longest chain", 3, chainGain);
        assertEquals(0, scoreOf(2, false, 0));
        assertEquals(2, chainGain);
        assertEquals(0, LevelScene.streak);
    }
}
