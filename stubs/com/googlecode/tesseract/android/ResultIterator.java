/*
 * Stand-in for tess-two's com.googlecode.tesseract.android.ResultIterator: the members the app
 * calls, over tess4j's TessAPI result and choice iterators (host's libtesseract 5).
 */
package com.googlecode.tesseract.android;

import android.util.Pair;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.util.ArrayList;
import java.util.List;

public class ResultIterator {

    private final ITessAPI.TessResultIterator iterator;

    ResultIterator(ITessAPI.TessResultIterator iterator) {
        this.iterator = iterator;
    }

    public void begin() {
        TessAPI.INSTANCE.TessPageIteratorBegin(TessAPI.INSTANCE.TessResultIteratorGetPageIterator(iterator));
    }

    /**
     * The text of the element at this level; null where there is none. A text line ends with
     * "\n" ("\n\n" at the end of a paragraph).
     */
    public String getUTF8Text(int level) {
        return TessBaseAPI.takeText(TessAPI.INSTANCE.TessResultIteratorGetUTF8Text(iterator, level));
    }

    /** Confidence of the element at this level, 0 to 100. */
    public float confidence(int level) {
        return TessAPI.INSTANCE.TessResultIteratorConfidence(iterator, level);
    }

    /**
     * The candidates for the current symbol (tesseract's choice iterator works on symbols
     * whatever the level), each with its confidence, 0 to 100. In tesseract's default choice
     * mode that is one candidate: the recognised character.
     */
    public List<Pair<String, Double>> getChoicesAndConfidence(int level) {
        List<Pair<String, Double>> choices = new ArrayList<Pair<String, Double>>();
        ITessAPI.TessChoiceIterator choice = TessAPI.INSTANCE.TessResultIteratorGetChoiceIterator(iterator);
        if (choice == null) {
            return choices;
        }
        try {
            do {
                String text = TessAPI.INSTANCE.TessChoiceIteratorGetUTF8Text(choice);
                if (text != null) {
                    choices.add(new Pair<String, Double>(text, (double) TessAPI.INSTANCE.TessChoiceIteratorConfidence(choice)));
                }
            } while (TessAPI.INSTANCE.TessChoiceIteratorNext(choice) != 0);
        } finally {
            TessAPI.INSTANCE.TessChoiceIteratorDelete(choice);
        }
        return choices;
    }

    /** Moves to the next element at this level; false at the end of the page. */
    public boolean next(int level) {
        return TessAPI.INSTANCE.TessResultIteratorNext(iterator, level) != 0;
    }
}
