/*
 * Rebuilds text from per-character OCR results and pulls fuel prices out of it. A caller feeds
 * characters in reading order through newSymbol, marks gaps with endChunk and line ends with
 * endLine. Characters are grouped per line into Word and Number chunks, and low-confidence
 * characters are held back until a confident one decides which chunk they join. getPrices scores
 * words against fuel-label spellings by edit distance, converts numbers (and number-like words) to
 * digits through the look-alike table, pairs each price with the last label seen, and greedily
 * gives each fuel type its best-matching price. guessNumber picks, from the digit runs of a price,
 * the decimal reading closest to an expected value.
 */
package com.calvidex.myfuelcheckrelease;

import android.util.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

public class OCRDecoder {

    /**
     * Keys of the map returned by getPrices; PETROL_REGULAR also receives the best unlabelled
     * price when no labelled price was assigned.
     */
    public static final int PETROL_REGULAR = 1;
    public static final int PETROL_PREMIUM = 2;
    public static final int DIESEL = 3;

    /**
     * Fixed at construction from the top alternative: unknown if its confidence is 60 or less, num
     * for a confident digit, alpha for any other confident character, including '.' and space.
     */
    public static final int SYM_TYPE_ALPHA = 0;
    public static final int SYM_TYPE_NUM = 1;
    public static final int SYM_TYPE_UNKNOWN= 2;

    public static final int CHUNK_TYPE_WORD= 0;
    public static final int CHUNK_TYPE_NUM= 1;

    /**
     * Finished lines, each holding its chunks in order; only these are read by toString and
     * getPrices, so the last line must be closed with endLine first.
     */
    private LinkedList<LinkedList<Chunk>> lines = new LinkedList<LinkedList<Chunk>>();
    /**
     * Chunks of the line in progress; endLine hands this list to lines and starts a new one.
     */
    private LinkedList<Chunk> chunks = new LinkedList<Chunk>();
    /**
     * Unsure symbols waiting for the next sure symbol to decide which chunk they join.
     */
    private LinkedList<Sym> currentSymbols = new LinkedList<Sym>();

    /**
     * endLine does not reset this, so without an endChunk the next symbols still extend a chunk
     * that sits in the previous line's list.
     */
    private Chunk currentChunk;
    private boolean newChunk = true;
    /**
     * True when the last chunk opened in this line was a Number, so the next numeric chunk
     * continues it instead of opening a new one.
     */
    private boolean numLast = false;

    public class Sym{
        double confidence;
        double[] confidences;
        char symbol;
        char[] symbols;
        boolean sure;
        int type;

        /**
         * Deep copy, so appendNumber can rewrite alternatives and confidences without touching the
         * Sym still held by the raw chunk.
         */
        public Sym(Sym sym) {
            sure = sym.sure;
            confidence = sym.confidence;
            symbol = sym.symbol;
            confidences = new double[sym.confidences.length];
            symbols = new char[sym.symbols.length];
            type = sym.type;
            for (int i = 0; i < confidences.length; i++) {
                confidences[i] = sym.confidences[i];
            }
            for (int i = 0; i < symbols.length; i++) {
                symbols[i] = sym.symbols[i];
            }
        }

        /**
         * The arrays are kept by reference and index 0 is taken as the pick, so both must be
         * non-empty and ordered best first.
         */
        public Sym(char[] symbols, double[] confidences) {
            this.symbol = symbols[0];
            this.confidence = confidences[0];
            this.symbols = symbols;
            this.confidences = confidences;
            sure = confidence > 60;
            if (!sure){
                type = SYM_TYPE_UNKNOWN;
            }else if(("0123456789").indexOf(symbol) >= 0){
                type = SYM_TYPE_NUM;
            }else{
                type = SYM_TYPE_ALPHA;
            }
        }
    }

    public abstract class Chunk{
        LinkedList<Sym> symbols = new LinkedList<Sym>();
        int type;

        /**
         * Spaces and newlines still drive chunk typing in newSymbol but are never stored, so a
         * chunk opened by a sure space can stay empty.
         */
        public void append(Sym sym){
            if(sym.symbol != ' ' && sym.symbol != '\n') {
                symbols.add(sym);
            }
        }

        /**
         * Moves over the other chunk's Sym objects themselves; type and, for Number, confidence
         * are left unchanged.
         */
        public Chunk merge(Chunk chunk){
            this.symbols.addAll(chunk.symbols);
            return this;
        }

        /**
         * Unsure symbols print as '?', which also feeds label matching in getPrices, e.g. "d?esel"
         * is one edit from "diesel".
         */
        public String toString(){
            String r = "";
            for(Sym symbol : this.symbols){
                r += symbol.sure ? symbol.symbol : '?';
            }
            return r;
        }

    }

    /**
     * numberDictionary is filled here although declared last, because field initialisers run
     * before constructor bodies; the repeated puts of 'z' store the same value.
     */
    public OCRDecoder(){
        this.numberDictionary.put('o', '0');
        this.numberDictionary.put('O', '0');
        this.numberDictionary.put('D', '0');
        this.numberDictionary.put('Q', '0');
        this.numberDictionary.put('l', '1');
        this.numberDictionary.put('i', '1');
        this.numberDictionary.put('I', '1');
        this.numberDictionary.put('j', '1');
        this.numberDictionary.put('z', '2');
        this.numberDictionary.put('Z', '2');
        this.numberDictionary.put('z', '2');
        this.numberDictionary.put('A', '4');
        this.numberDictionary.put('z', '2');
        this.numberDictionary.put('s', '5');
        this.numberDictionary.put('S', '5');
        this.numberDictionary.put('b', '6');
        this.numberDictionary.put('T', '7');
        this.numberDictionary.put('g', '9');
        this.numberDictionary.put('q', '9');
    }

    /**
     * Symbols must arrive in reading order, with endChunk between chunks and endLine after each
     * line.
     */
    public void newSymbol(char[] symbols, double[] confidences){
        Sym sym = new Sym(symbols, confidences);

        if(sym.type == SYM_TYPE_UNKNOWN){
            // delay appending symbol until we know what to append it to
            this.currentSymbols.add(sym);

        }else {
            if (newChunk) {
                if (sym.type == SYM_TYPE_ALPHA) {
                    this.currentChunk = new Word();
                    // Clearing when a chunk is opened drops unsure symbols cached before it, so
                    // they never reach any chunk; only unsure symbols inside an open chunk or a
                    // continued Number are kept.
                    this.currentSymbols.clear();
                    chunks.add(currentChunk);
                    numLast = false;
                } else {
                    // A numeric chunk right after another numeric chunk continues it; a word or
                    // endLine resets numLast.
                    if (!numLast) {
                        this.currentChunk = new Number();
                        this.currentSymbols.clear();
                        chunks.add(currentChunk);
                    }
                    numLast = true;
                }
                newChunk = false;
            }

            // Append cached symbols first
            for (Sym cachedSym : this.currentSymbols) {
                this.currentChunk.append(cachedSym);
            }

            this.currentSymbols.clear();
            this.currentChunk.append(sym);
        }

    }

    /**
     * Only marks the boundary; the next sure symbol decides whether to open a Word, open a Number
     * or continue the previous Number.
     */
    public void endChunk(){
        newChunk = true;
    }

    /**
     * Resetting numLast keeps numbers on separate lines in separate chunks; newChunk is left as it
     * was.
     */
    public void endLine(){
        numLast = false;
        lines.add(chunks);
        chunks = new LinkedList<Chunk>();
    }

    /**
     * One chunk per output line; line boundaries are not marked.
     */
    public String toString(){
        String r = "";
        for(LinkedList<Chunk> chunks : this.lines){
            for(Chunk chunk: chunks){
                r += chunk.toString() + "\n";
            }
        }
        return r;
    }

    public HashMap<Integer, Number> getPrices(){
        HashMap<Integer, Number> priceMap = new HashMap<Integer, Number>();
        LinkedList<Pair<Word, Number>> prices = new LinkedList<Pair<Word, Number>>();
        Word currentWord = null;
        boolean newWord = false;
        for(LinkedList<Chunk> chunks : this.lines){
            for(Chunk chunk: chunks){

                if(chunk.type == CHUNK_TYPE_WORD){
                    Word word = (Word)chunk;
                    String wordString = chunk.toString().toLowerCase();


                    // Reads this word and every later chunk of the line as digits, so its
                    // confidence covers all of them after penalties.
                    Number number = new Number(chunks, chunk);
                    // Each score is the smallest edit distance to any spelling of that fuel; lower
                    // means a closer label.
                    word.petRegScore = StringUtils.getLevenshteinDistance(wordString, "regular");
                    word.petRegScore = Math.min(word.petRegScore, StringUtils.getLevenshteinDistance(wordString, "unleaded"));
                    word.petRegScore = Math.min(word.petRegScore, StringUtils.getLevenshteinDistance(wordString, "unleaded 91"));
                    word.petRegScore = Math.min(word.petRegScore, StringUtils.getLevenshteinDistance(wordString, "synergy 1000"));

                    word.petPremScore = StringUtils.getLevenshteinDistance(wordString, "premium");
                    word.petPremScore = Math.min(word.petPremScore, StringUtils.getLevenshteinDistance(wordString, "ultimate"));
                    word.petPremScore = Math.min(word.petPremScore, StringUtils.getLevenshteinDistance(wordString, "premium unleaded"));
                    word.petPremScore = Math.min(word.petPremScore, StringUtils.getLevenshteinDistance(wordString, "unleaded 95"));
                    word.petPremScore = Math.min(word.petPremScore, StringUtils.getLevenshteinDistance(wordString, "synergy 5000"));
                    word.petPremScore = Math.min(word.petPremScore, StringUtils.getLevenshteinDistance(wordString, "synergy 6000"));

                    word.dieselScore = StringUtils.getLevenshteinDistance(wordString, "diesel");
                    word.dieselScore = Math.min(word.dieselScore, StringUtils.getLevenshteinDistance(wordString, "regular diesel"));

                    int bestScore = Math.min(word.petRegScore, Math.min(word.petPremScore, word.dieselScore));
                    // Example: "ZOS" right after "diesel", with nothing after it on the line,
                    // reads as 2, 0, 5 at 90 each halved to 45, total 135 above 50, and every
                    // spelling is at least 4 edits away, so it becomes the price 205.
                    if((newWord && number.confidence > 50 && bestScore >= 4) || (number.confidence > 300 && bestScore >= 2)){
                        chunk = number;
                    }else if(wordString.length() > 2) {
                        currentWord = word;
                        newWord = true;
                    }

                }
                if(chunk.type == CHUNK_TYPE_NUM){
                    // Reached both for raw numbers and for words just reread as numbers; the
                    // reread takes each symbol's best digit alternative and drops decimal points.
                    Number normalised = ((Number) chunk).normalise();
                    newWord = false;
                    // Prices seen before any label are paired with null and only serve as the
                    // fallback.
                    prices.add(new Pair<Word, Number>(currentWord, normalised));
                }
            }
        }

        // Give each fuel type the price whose label matches it best; unlabelled prices are kept as a fallback.
        Number bestUnknown = null;
        // Each round takes the single lowest score over all unassigned types and labelled pairs,
        // assigns it and removes that pair, so a price serves at most one type; no distance limit
        // applies, so labelled prices fill types until three are set or none remain.
        while (priceMap.size() < 3 && prices.size() > 0) {
            Number bestPrice = null;
            int bestScore = Integer.MAX_VALUE;
            int bestType = 0;
            int index=0;
            int bestIndex=0;
            for(Pair<Word, Number> pair : prices) {
                if(pair.first != null) {
                    // Equal scores go to the more confident price; within one pair, equal scores
                    // keep the earlier type (regular, premium, diesel) because the confidence test
                    // is strict.
                    if (priceMap.containsKey(PETROL_REGULAR) == false && (pair.first.petRegScore < bestScore || (bestScore == pair.first.petRegScore && bestPrice != null && bestPrice.confidence < pair.second.confidence))) {
                        bestPrice = pair.second;
                        bestScore = pair.first.petRegScore;
                        bestType = PETROL_REGULAR;
                        bestIndex=index;
                    }
                    if (priceMap.containsKey(PETROL_PREMIUM) == false && (pair.first.petPremScore < bestScore || (bestScore == pair.first.petPremScore && bestPrice != null && bestPrice.confidence < pair.second.confidence))) {
                        bestPrice = pair.second;
                        bestScore = pair.first.petPremScore;
                        bestType = PETROL_PREMIUM;
                        bestIndex=index;
                    }
                    if (priceMap.containsKey(DIESEL) == false && (pair.first.dieselScore < bestScore || (bestScore == pair.first.dieselScore && bestPrice != null && bestPrice.confidence < pair.second.confidence))) {
                        bestPrice = pair.second;
                        bestScore = pair.first.dieselScore;
                        bestType = DIESEL;
                        bestIndex=index;
                    }
                }else if( bestUnknown == null || bestUnknown.confidence < pair.second.confidence) {
                    bestUnknown = pair.second;
                }
                index++;
            }
            if(bestPrice != null) {
                if (priceMap.containsKey(bestType) == false) {
                    priceMap.put(bestType, bestPrice);
                }
                prices.remove(bestIndex);
            }else{
                // No labelled pair is left, which ends the loop.
                prices.clear();
            }

        }

        if(priceMap.size() == 0  && bestUnknown != null){
            priceMap.put(PETROL_REGULAR, bestUnknown);
        }
        return priceMap;
    }

    /**
     * Returns the option nearest to hint, keeping the first on ties; returns 0 when fewer than
     * three digits yield no options.
     */
    public static float guessNumber(Number number, float hint){
        LinkedList<Float> options = number.getFloatOptions();
        float bestGuess = 0;
        float bestError = Float.POSITIVE_INFINITY;
        for(Float guess : options){
            if(Math.abs(guess - hint) < bestError){
                bestGuess = guess;
                bestError = Math.abs(guess - hint);
            }
        }
        return bestGuess;
    }

    public class Word extends Chunk{
        int dieselScore;
        int petPremScore;
        int petRegScore;

        public Word(){
            type = CHUNK_TYPE_WORD;
        }

        @Override
        public Word merge(Chunk num){
            super.merge(num);
            return this;
        }
    }
    public class Number extends Chunk{
        /**
         * Integer sum of symbol confidences; each += truncates, e.g. 0 + 95.7 gives 95, and
         * adjustScore can drive it negative.
         */
        int confidence = 0;

        public Number(){
            type = CHUNK_TYPE_NUM;
        }

        /**
         * Starts at from and appends every symbol of it and of all later chunks in line, each
         * converted by appendNumber.
         */
        public Number(LinkedList<Chunk> line, Chunk from){
            super();
            type = CHUNK_TYPE_NUM;
            int start = line.indexOf(from);
            Iterator<Chunk> iter = line.listIterator(start);
            while(iter.hasNext()){
                Chunk chunk = iter.next();
                for(Sym sym: chunk.symbols){
                    appendNumber(sym);
                }
            }
            adjustScore();
        }

        /**
         * Subtracts 80 per symbol past five, e.g. seven symbols lose 160, and 60 for each decimal
         * point after the first.
         */
        private void adjustScore(){

            if(this.symbols.size() > 5){
                this.confidence -= (this.symbols.size() - 5) * 80;
            }
            boolean decimal = false;
            for(Sym sym : this.symbols){
                if(sym.symbol == '.'){
                    if(decimal){
                        this.confidence -= 60;
                    }
                    decimal = true;
                }
            }
        }

        /**
         * Adds confidence even for spaces and newlines, which super.append does not store.
         */
        public void append(Sym sym){
            super.append(sym);
            this.confidence += sym.confidence;
        }

        /**
         * Picks a symbol's best digit reading: look-alike letters become digits at half confidence
         * and '.' is weighted by 0.3, e.g. 'O' at 80 and '0' at 70 give '0' at 70, since the
         * converted 'O' only reaches 40.
         */
        private void appendNumber(Sym sym){
            sym = new Sym(sym);


            double maxConfidence = -1;
            for(int i=0; i<sym.symbols.length; i++){

                if(numberDictionary.containsKey(sym.symbols[i])){
                    sym.symbols[i] = numberDictionary.get(sym.symbols[i]);
                    sym.confidences[i] = sym.confidences[i] / 2;
                }

                if(("0123456789.").indexOf(sym.symbols[i]) >= 0) {
                    // Weight a decimal point down against digits
                    if(sym.symbols[i] == '.') {
                        sym.confidences[i] *= 0.3;
                    }
                    if (maxConfidence < sym.confidences[i]) {
                        maxConfidence = sym.confidences[i];
                        sym.symbol = sym.symbols[i];
                    }
                }

            }

            // With no digit alternative, or the best at zero confidence, the symbol becomes 'X',
            // which getFloatOptions skips.
            if(maxConfidence > 0) {
                sym.confidence = maxConfidence;
            }else{
                sym.symbol = 'X';
                sym.confidence = 0;
            }

            // A winning decimal point is not stored; the decimal place is supplied later by
            // getFloatOptions.
            if(sym.symbol != '.') {
                this.append(sym);
            }
        }

        /**
         * Builds a new Number rather than changing this one, with confidence recomputed from the
         * chosen digits.
         */
        public Number normalise(){
            Number r = new Number();
            for(Sym sym: this.symbols){
                r.appendNumber(sym);
            }
            r.adjustScore();
            return r;
        }

        public Number merge(Chunk num){
            super.merge(num);
            return this;
        }

        /**
         * For every window of the digit string from five digits down to three, offers it with one
         * decimal place and, unless already covered, as a whole number; "1459" gives 145.9, 1459,
         * 14.5, 45.9, 459, and 145 is skipped.
         */
        public LinkedList<Float> getFloatOptions(){

            HashMap<Float,Boolean> ignoreList = new HashMap<Float, Boolean>();

            LinkedList<Float> options = new LinkedList<Float>();
            String digitString = "";
            for(Sym sym: this.symbols){
                if(("0123456789").indexOf(sym.symbol) >= 0) {
                    digitString += sym.symbol;
                }
            }

            int span = Math.min(digitString.length(), 5);
            while(span > 2){
                for(int i=0; i<=digitString.length() - span; i++){
                    String sub = digitString.substring(i, i + span);
                    float option = Float.valueOf(sub);

                    options.add(option/10);
                    // Records the whole part of the decimal reading so a shorter window with those
                    // digits is not offered again as an integer.
                    ignoreList.put((float)((int)(option/10)), true);
                    if(ignoreList.containsKey(option) == false) {
                        options.add(option);
                    }
                }
                span--;
            }

            return options;
        }

    }

    /**
     * Look-alike letter to digit table used by appendNumber.
     */
    HashMap<Character, Character> numberDictionary = new HashMap<Character, Character>();


}
