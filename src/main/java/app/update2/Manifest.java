/*
 * Holds one app's published metadata together with its latest Release, as built from a server
 * response by ReleaseFetcher. Slug, name, summary and description are read there as required
 * strings, while the package name, repository URL and homepage URL are handled as nullable.
 * Equality and hashing compare every field, the release included, so two manifests match only when
 * their releases also match field by field.
 */
package app.update2;

import kotlin.jvm.internal.Intrinsics;
import util.AuthorityUtils;

public final class Manifest {
    public final String androidPackageName;
    public final String description;
    public final String homepageUrl;
    public final String name;
    /**
     * AvailableUpdate reads this release's downloadPath to build the download URL. The release's
     * equality and hash also feed into this manifest's own.
     */
    public final Release release;
    public final String repositoryUrl;
    public final String slug;
    public final String summary;

    public Manifest(String slug, String name, String summary, String description, String androidPackageName, String repositoryUrl, String homepageUrl, Release release) {
        this.slug = slug;
        this.name = name;
        this.summary = summary;
        this.description = description;
        this.androidPackageName = androidPackageName;
        this.repositoryUrl = repositoryUrl;
        this.homepageUrl = homepageUrl;
        this.release = release;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Manifest)) {
            return false;
        }
        Manifest manifest = (Manifest) obj;
        if (Intrinsics.areEqual(this.slug, manifest.slug) && Intrinsics.areEqual(this.name, manifest.name) && Intrinsics.areEqual(this.summary, manifest.summary) && Intrinsics.areEqual(this.description, manifest.description) && Intrinsics.areEqual(this.androidPackageName, manifest.androidPackageName) && Intrinsics.areEqual(this.repositoryUrl, manifest.repositoryUrl) && Intrinsics.areEqual(this.homepageUrl, manifest.homepageUrl) && Intrinsics.areEqual(this.release, manifest.release)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // The four required strings are folded first, starting from slug times 31. The three
        // optional ones follow, each adding 0 when null, and the release's hash is added last, the
        // order mirroring the field order in equals.
        int textHash = AuthorityUtils.hashWithString(AuthorityUtils.hashWithString(AuthorityUtils.hashWithString(this.slug.hashCode() * 31, 31, this.name), 31, this.summary), 31, this.description);
        String androidPackageName = this.androidPackageName;
        int homepageHash = 0;
        int packageHash = (textHash + (androidPackageName == null ? 0 : androidPackageName.hashCode())) * 31;
        String repositoryUrl = this.repositoryUrl;
        int repositoryHash = (packageHash + (repositoryUrl == null ? 0 : repositoryUrl.hashCode())) * 31;
        String homepageUrl = this.homepageUrl;
        if (homepageUrl != null) {
            homepageHash = homepageUrl.hashCode();
        }
        return this.release.hashCode() + ((repositoryHash + homepageHash) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ArgusManifest(slug=");
        sb.append(this.slug);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", summary=");
        sb.append(this.summary);
        sb.append(", description=");
        sb.append(this.description);
        sb.append(", androidPackageName=");
        sb.append(this.androidPackageName);
        sb.append(", repositoryUrl=");
        sb.append(this.repositoryUrl);
        sb.append(", homepageUrl=");
        sb.append(this.homepageUrl);
        sb.append(", release=");
        // Prints the whole release through Release.toString, so this text includes every release
        // field as well.
        sb.append(this.release);
        sb.append(")");
        return sb.toString();
    }

}
