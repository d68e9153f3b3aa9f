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
    public final String currentUrl;
    public final Set filterTags;

    @Override
    public final int compare(Object p1, Object p2) {
        String normTitleB = BookCatalog.normalizeTitle(((OpdsNavigationEntry) ((Pair) p2).getSecond()).title);
        Iterable wordsB = StringsKt.split(normTitleB, new char[]{' '}, false, 0);
        ArrayList nonBlankB = new ArrayList<>();
        for (Object word : wordsB) {
            if (!StringsKt.isBlank((String) word)) {
                nonBlankB.add(word);
            }
        }
        Set tagsB = CollectionsKt.toSet(nonBlankB);
        int scoreB;
        if (Intrinsics.areEqual(normTitleB, this.currentUrl)) {
            scoreB = 10000;
        } else if (tagsB.equals(this.filterTags)) {
            scoreB = 9000;
        } else if (!this.filterTags.isEmpty() && tagsB.containsAll(this.filterTags)) {
            scoreB = 7000;
        } else if (StringsKt.contains(normTitleB, this.currentUrl, false)) {
            scoreB = 5000;
        } else if (StringsKt.startsWith(normTitleB, this.currentUrl, false)) {
            scoreB = 4000;
        } else {
            Set common = CollectionsKt.toMutableSet(tagsB);
            common.retainAll(this.filterTags);
            scoreB = common.size() * 100;
        }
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
        if (Intrinsics.areEqual(normTitleA, this.currentUrl)) {
            scoreA = 10000;
        } else if (tagsA.equals(this.filterTags)) {
            scoreA = 9000;
        } else if (!this.filterTags.isEmpty() && tagsA.containsAll(this.filterTags)) {
            scoreA = 7000;
        } else if (StringsKt.contains(normTitleA, this.currentUrl, false)) {
            scoreA = 5000;
        } else if (StringsKt.startsWith(normTitleA, this.currentUrl, false)) {
            scoreA = 4000;
        } else {
            Set common = CollectionsKt.toMutableSet(tagsA);
            common.retainAll(this.filterTags);
            scoreA = common.size() * 100;
        }
        // Higher scores sort first
        return ComparisonsKt.compareValues(scoreB, scoreA);
    }

    public BookMatchComparator(BookCatalog catalog, String currentUrl2, Set filterTags2) {
        this.currentUrl = currentUrl2;
        this.filterTags = filterTags2;
    }
}
