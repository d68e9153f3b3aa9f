/*
 * Ranks catalog search hits by how closely each title matches a target, for sorting with the best
 * match first. Each element is a Pair whose second value is an OpdsNavigationEntry. Its title is
 * normalized with BookCatalog.normalizeTitle, split on spaces into a set of non-blank words, and
 * scored against targetTitle and targetWords as given.
 */
package app.catalog;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;

public final class BookMatchComparator implements Comparator {
    public final String targetTitle;
    /**
     * When this set is empty, the containment tier is skipped and the overlap fallback always
     * scores 0.
     */
    public final Set targetWords;

    @Override
    public final int compare(Object p1, Object p2) {
        String normTitleB = BookCatalog.normalizeTitle(((OpdsNavigationEntry) ((Pair) p2).getSecond()).title);
        // Splitting on single spaces yields empty pieces where spaces repeat. The loop below drops
        // them, and toSet removes repeated words.
        Iterable wordsB = StringsKt.split(normTitleB, new char[]{' '}, false, 0);
        ArrayList nonBlankB = new ArrayList<>();
        for (Object word : wordsB) {
            if (!StringsKt.isBlank((String) word)) {
                nonBlankB.add(word);
            }
        }
        Set tagsB = CollectionsKt.toSet(nonBlankB);
        int scoreB;
        // The first matching tier wins: exact normalized title 10000, same word set 9000, all
        // target words present 7000, contains the target 5000, starts with the target 4000,
        // otherwise 100 per shared word. Example: target words {war, peace} against title words
        // {war, and, peace, vol} scores 7000.
        if (Intrinsics.areEqual(normTitleB, this.targetTitle)) {
            scoreB = 10000;
        } else if (tagsB.equals(this.targetWords)) {
            scoreB = 9000;
        } else if (!this.targetWords.isEmpty() && tagsB.containsAll(this.targetWords)) {
            scoreB = 7000;
        } else if (StringsKt.contains(normTitleB, this.targetTitle, false)) {
            scoreB = 5000;
        } else if (StringsKt.startsWith(normTitleB, this.targetTitle, false)) {
            scoreB = 4000;
        } else {
            Set common = CollectionsKt.toMutableSet(tagsB);
            common.retainAll(this.targetWords);
            scoreB = common.size() * 100;
        }
        // The first argument is scored by the same steps as the second.
        String normTitleA = BookCatalog.normalizeTitle(((OpdsNavigationEntry) ((Pair) p1).getSecond()).title);
        Iterable wordsA = StringsKt.split(normTitleA, new char[]{' '}, false, 0);
        ArrayList nonBlankA = new ArrayList<>();
        for (Object word : wordsA) {
            if (!StringsKt.isBlank((String) word)) {
                nonBlankA.add(word);
            }
        }
        Set tagsA = CollectionsKt.toSet(nonBlankA);
        int scoreA;
        if (Intrinsics.areEqual(normTitleA, this.targetTitle)) {
            scoreA = 10000;
        } else if (tagsA.equals(this.targetWords)) {
            scoreA = 9000;
        } else if (!this.targetWords.isEmpty() && tagsA.containsAll(this.targetWords)) {
            scoreA = 7000;
        } else if (StringsKt.contains(normTitleA, this.targetTitle, false)) {
            scoreA = 5000;
        } else if (StringsKt.startsWith(normTitleA, this.targetTitle, false)) {
            scoreA = 4000;
        } else {
            Set common = CollectionsKt.toMutableSet(tagsA);
            common.retainAll(this.targetWords);
            scoreA = common.size() * 100;
        }
        // Higher scores sort first
        return ComparisonsKt.compareValues(scoreB, scoreA);
    }

    /**
     * The catalog argument is not stored; only the target title and word set are kept.
     */
    public BookMatchComparator(BookCatalog catalog, String targetTitle, Set targetWords) {
        this.targetTitle = targetTitle;
        this.targetWords = targetWords;
    }
}
