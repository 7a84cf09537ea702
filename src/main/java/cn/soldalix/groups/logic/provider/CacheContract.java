/*
 * Defines the content URIs used to query and observe the cache provider. Each one is BASE_URI
 * followed by one or more path segments, and the nested classes group URIs that share a first
 * segment or a family of paths. Callers such as MessageCacheLoader pass these to ContentResolver
 * queries and to registerContentObserver. There, whether one URI lies under another decides which
 * change notifications reach an observer registered with descendants. The class holds nothing but
 * these parsed constants.
 */
package cn.soldalix.groups.logic.provider;

import android.net.Uri;

/**
 * The class is abstract but declares no abstract members, so it only serves as a holder for
 * constants; the annotation silences warnings for constants that nothing references.
 */
@SuppressWarnings("unused")
public abstract class CacheContract {

    /**
     * Every other URI is built by concatenating this Uri's string form with a path, so changing
     * the authority here moves all of them together.
     */
    public static final Uri BASE_URI = Uri.parse("content://cn.jalrovo.gz.yuyan");

    public final static class U {
        /**
         * Following Java's class initialization rules, each nested class's constants are parsed
         * when that nested class is first used, not when CacheContract itself loads.
         */
        public final static Uri URI = Uri.parse(BASE_URI + "/u");
    }

    public final static class G {
        public final static Uri URI = Uri.parse(BASE_URI + "/g");
        /**
         * "/g/my_r" is a descendant of G.URI, so an observer on "/g" with descendants enabled is
         * notified for it.
         */
        public final static Uri MY_R_URI = Uri.parse(BASE_URI + "/g/my_r");
    }

    public final static class Gr {
        public final static Uri URI = Uri.parse(BASE_URI + "/gr");
    }

    public final static class M {
        public final static Uri URI = Uri.parse(BASE_URI + "/m");
        public final static Uri GNO_URI = Uri.parse(BASE_URI + "/m/gno");
        public final static Uri PS_URI = Uri.parse(BASE_URI + "/m/ps");
        public final static Uri SUB_URI = Uri.parse(BASE_URI + "/m/sub");
    }

    public final static class Atta {
        public final static Uri URI = Uri.parse(BASE_URI + "/atta");
        /**
         * Only GNO_URI shares the "/atta" prefix; "/iatta", "/catta" and "/ccatta" are separate
         * top-level paths. A change notified on CCATTA_URI, which MessageCacheLoader observes, is
         * therefore not seen by an observer of Atta.URI alone.
         */
        public final static Uri IATTA_URI = Uri.parse(BASE_URI + "/iatta");
        public final static Uri CATTA_URI = Uri.parse(BASE_URI + "/catta");
        public final static Uri CCATTA_URI = Uri.parse(BASE_URI + "/ccatta");
        public final static Uri GNO_URI = Uri.parse(BASE_URI + "/atta/gno");
    }

    public final static class Reply {
        public final static Uri URI = Uri.parse(BASE_URI + "/r");
        /**
         * "/cr" and "/ccr" likewise lie outside Reply.URI ("/r"). Only GNO_URI is its descendant.
         */
        public final static Uri CR_URI = Uri.parse(BASE_URI + "/cr");
        public final static Uri CCR_URI = Uri.parse(BASE_URI + "/ccr");
        public final static Uri GNO_URI = Uri.parse(BASE_URI + "/r/gno");
    }

    public final static class Mm {
        public final static Uri URI = Uri.parse(BASE_URI + "/mm");
        /**
         * PR_URI and PR_GNO_URI sit under "/pr" rather than "/mm", so they form a subtree separate
         * from URI and GNO_URI.
         */
        public final static Uri PR_URI = Uri.parse(BASE_URI + "/pr");
        public final static Uri GNO_URI = Uri.parse(BASE_URI + "/mm/gno");
        public final static Uri PR_GNO_URI = Uri.parse(BASE_URI + "/pr/gno");
    }

    public final static class Gar {
        public final static Uri URI = Uri.parse(BASE_URI + "/gar");
        public final static Uri APP_URI = Uri.parse(BASE_URI + "/gar/app");
    }

    public final static class Mt {
        public final static Uri URI = Uri.parse(BASE_URI + "/mt");
    }

    public final static class Is {
        public final static Uri URI = Uri.parse(BASE_URI + "/is");
        /**
         * The three sub-paths of Is.URI are its descendants, so an observer on Is.URI with
         * descendants enabled also matches them.
         */
        public final static Uri UPDATE_OR_INSERT_URI = Uri.parse(BASE_URI + "/is/update_or_insert");
        public final static Uri JOIN_LAST_MSG_URI = Uri.parse(BASE_URI + "/is/join_last_msg");
        public final static Uri JOIN_LAST_MB_URI = Uri.parse(BASE_URI + "/is/join_last_mb");
    }

    public final static class Im {
        public final static Uri URI = Uri.parse(BASE_URI + "/im");
        public final static Uri A_URI = Uri.parse(BASE_URI + "/im/a");
        public final static Uri GNO_URI = Uri.parse(BASE_URI + "/im/gno");
        public final static Uri GNO_A_URI = Uri.parse(BASE_URI + "/im/gno_a");
        public final static Uri MB_A_URI = Uri.parse(BASE_URI + "/im/mb_a");

        public final static Uri MB_URI = Uri.parse(BASE_URI + "/im/mb");
    }

    public final static class Ntf {
        public final static Uri URI = Uri.parse(BASE_URI + "/ntf");
        public final static Uri GNO_URI = Uri.parse(BASE_URI + "/ntf/gno");
    }

    public final static class Ur {
        public final static Uri URI = Uri.parse(BASE_URI + "/ur");
        public final static Uri GROUP_BY_GNO_AND_TYPE_URI = Uri.parse(BASE_URI + "/ur/group_by_gno_and_type");
        public final static Uri IUS_URI = Uri.parse(BASE_URI + "/ur/ius");
        public final static Uri UPDATE_OR_INSERT_URI = Uri.parse(BASE_URI + "/ur/update_or_insert");
        public final static Uri GB_URI = Uri.parse(BASE_URI + "/ur/gb");
        /**
         * "/ur/gb/e2" is nested under GB_URI, two levels below Ur.URI, so observers on either of
         * those with descendants enabled see its changes.
         */
        public final static Uri GB_E2_URI = Uri.parse(BASE_URI + "/ur/gb/e2");
        public final static Uri GROUP_BY_SUBSCRIBER_NO_URI = Uri.parse(BASE_URI + "/ur/group_by_subscriber_no");
        public final static Uri UPDATE_SUBSCRIBER_URI = Uri.parse(BASE_URI + "/ur/update_subscriber");
    }

    public final static class Mc {
        public final static Uri URI = Uri.parse(BASE_URI + "/mc");
        public final static Uri S_URI = Uri.parse(BASE_URI + "/mc/s");
    }

    public final static class Cm {
        public final static Uri URI = Uri.parse(BASE_URI + "/cm");
        /**
         * Cm and Ccm use distinct first segments, "/cm" and "/ccm", so their subtrees never
         * overlap even though both have a "cno" child.
         */
        public final static Uri CNO_URI = Uri.parse(BASE_URI + "/cm/cno");
    }

    public final static class Ccm {
        public final static Uri URI = Uri.parse(BASE_URI + "/ccm");
        /**
         * MessageCacheLoader appends the suId as one more segment to this URI, for both its query
         * and its observer.
         */
        public final static Uri CNO_URI = Uri.parse(BASE_URI + "/ccm/cno");
    }

    public final static class Pmi {
        public final static Uri URI = Uri.parse(BASE_URI + "/pmi");
    }

    public final static class Smsg {
        public final static Uri URI = Uri.parse(BASE_URI + "/smsg");
    }

    public final static class Wmrm {
        public final static Uri URI = Uri.parse(BASE_URI + "/wmrm");
    }

    public final static class App {
        public final static Uri URI = Uri.parse(BASE_URI + "/app");
    }

    public final static class Mp {
        public final static Uri URI = Uri.parse(BASE_URI + "/mp");
    }

    public final static class Dmi {
        public final static Uri URI = Uri.parse(BASE_URI + "/dmi");
    }

    public final static class Mti {
        public final static Uri URI = Uri.parse(BASE_URI + "/mti");
    }

    public static final class Lch {

        public static final Uri URI = Uri.parse(BASE_URI + "/lch");
    }

    public final static class Ad {
        public final static Uri URI = Uri.parse(BASE_URI + "/ad");
    }

    public final static class La {
        public final static Uri URI = Uri.parse(BASE_URI + "/la");
    }

}
