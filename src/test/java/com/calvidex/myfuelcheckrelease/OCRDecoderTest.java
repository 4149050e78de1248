/*
 * Checks how OCRDecoder turns recognised characters into prices per fuel type, how
 * FuelLocation.setEligibility judges a station by the age of its prices, and how LocationAdapter
 * colours station rows by that result. The decode helper replays a text board to the decoder and
 * returns getPrices. Each test then reads a price through guessNumber with a hint near the
 * expected value, since one decoded number can yield different readings depending on the hint.
 */
package com.calvidex.myfuelcheckrelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

/** The rules that reading, picking and submitting rest on: OCRDecoder, eligibility and the list's colours. */
@RunWith(RobolectricTestRunner.class)
public class OCRDecoderTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void labelsPickTheirFuelTypes() {
        HashMap<Integer, OCRDecoder.Number> prices = decode("DIESEL 139.9\nPREMlUM 162.3\nUNLEADED 145.9");
        assertEquals(145.9f, OCRDecoder.guessNumber(prices.get(OCRDecoder.PETROL_REGULAR), 150), 0.001);
        assertEquals(162.3f, OCRDecoder.guessNumber(prices.get(OCRDecoder.PETROL_PREMIUM), 170), 0.001);
        assertEquals(139.9f, OCRDecoder.guessNumber(prices.get(OCRDecoder.DIESEL), 140), 0.001);
        // two labelled prices on one line
        HashMap<Integer, OCRDecoder.Number> oneLine = decode("DIESEL 139.9 UNLEADED 145.9");
        // With two labels on one line, each price attaches to the label just before it rather than
        // to the line as a whole.
        assertEquals(139.9f, OCRDecoder.guessNumber(oneLine.get(OCRDecoder.DIESEL), 140), 0.001);
        assertEquals(145.9f, OCRDecoder.guessNumber(oneLine.get(OCRDecoder.PETROL_REGULAR), 150), 0.001);
    }

    @Test
    public void lookalikeLettersReadAsDigits() {
        // l, S and g must read as 1, 5 and 9, and O as 0, giving 145.9 and 103.9.
        HashMap<Integer, OCRDecoder.Number> prices = decode("UNLEADED l4S.g\nDIESEL 1O3.9");
        assertEquals(145.9f, OCRDecoder.guessNumber(prices.get(OCRDecoder.PETROL_REGULAR), 150), 0.001);
        assertEquals(103.9f, OCRDecoder.guessNumber(prices.get(OCRDecoder.DIESEL), 100), 0.001);
    }

    @Test
    public void anUnlabelledPriceCountsOnlyWhenNoLabelMatched() {
        // An unlabelled price falls to key 1, PETROL_REGULAR; on the second board the label DIESEL
        // matches, so the unlabelled 999.9 is dropped and only key 3, DIESEL, remains.
        HashMap<Integer, OCRDecoder.Number> alone = decode("145.9");
        assertEquals("[1]", alone.keySet().toString());
        assertEquals(145.9f, OCRDecoder.guessNumber(alone.get(OCRDecoder.PETROL_REGULAR), 150), 0.001);
        assertEquals("[3]", decode("999.9\nDIESEL 139.9").keySet().toString());
    }

    @Test
    public void guessNumberTakesTheReadingNearestTheHint() {
        // 1459 has no point, so the hint decides where one goes: for 175, 145.9 is 29.1 away
        // against 129.1 for 45.9 and 1284 for 1459; for 1000, 1459 is nearer than 145.9; for 50,
        // 45.9 wins.
        OCRDecoder.Number number = decode("UNLEADED 1459").get(OCRDecoder.PETROL_REGULAR);
        assertEquals(145.9f, OCRDecoder.guessNumber(number, 175), 0.001);
        assertEquals(1459f, OCRDecoder.guessNumber(number, 1000), 0.001);
        assertEquals(45.9f, OCRDecoder.guessNumber(number, 50), 0.001);
        // fewer than three digits: no price
        assertEquals(0f, OCRDecoder.guessNumber(decode("UNLEADED 15").get(OCRDecoder.PETROL_REGULAR), 175), 0);
    }

    @Test
    public void aStationIsEligibleOnceItsPriceIsADayOld() {
        FuelLocation station = new FuelLocation("Corner", 0, null, "corner", new LatLng(0, 0));
        // With no latest_price the station has no price record to judge, and isEligible reports 0.
        assertEquals(0, station.isEligible());
        station.latest_price = "corner";
        FuelPrice old = new FuelPrice();
        // 25 hours is more than a day, so the station turns eligible (1); setEligibility returns
        // true only when the state changes, hence false on the repeat, and a 23-hour-old price
        // then flips it to -1.
        old.timestamp = System.currentTimeMillis() - 25 * 3600000L;
        assertTrue(station.setEligibility(old));
        assertEquals(1, station.isEligible());
        assertFalse(station.setEligibility(old));
        FuelPrice recent = new FuelPrice();
        recent.timestamp = System.currentTimeMillis() - 23 * 3600000L;
        assertTrue(station.setEligibility(recent));
        assertEquals(-1, station.isEligible());
    }

    @Test
    public void theStationListColoursByEligibility() {
        Context context = RuntimeEnvironment.getApplication();
        // Rows are (name, eligibility) pairs: 1 takes the positive colour, -1 the negative one,
        // and 0 a colour distinct from both.
        LocationAdapter adapter = new LocationAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                Arrays.asList(Pair.create("Old", 1), Pair.create("Fresh", -1), Pair.create("None", 0)));
        int[] colours = new int[3];
        for (int i = 0; i < 3; i++) {
            // A null convertView makes the adapter inflate a fresh row for each position.
            TextView row = (TextView) adapter.getDropDownView(i, null, new FrameLayout(context));
            assertEquals(adapter.getItem(i).first, row.getText().toString());
            colours[i] = row.getCurrentTextColor();
        }
        assertEquals(context.getResources().getColor(R.color.colorPositiveText), colours[0]);
        assertEquals(context.getResources().getColor(R.color.colorNegativeText), colours[1]);
        assertFalse(colours[2] == colours[0] || colours[2] == colours[1]);
    }

    /** Feeds the decoder as the review screen does: one sure symbol at a time, chunks at spaces, then lines. */
    private static HashMap<Integer, OCRDecoder.Number> decode(String board) {
        OCRDecoder decoder = new OCRDecoder();
        for (String line : board.split("\n")) {
            for (String word : line.split(" ")) {
                for (char c : word.toCharArray()) {
                    // Every character goes in as a single candidate with confidence 90; each
                    // space-separated word is closed with endChunk before the line's endLine.
                    decoder.newSymbol(new char[]{c}, new double[]{90});
                }
                decoder.endChunk();
            }
            decoder.endLine();
        }
        return decoder.getPrices();
    }
}
