package com.obnebex.api.common;

/**
 *
 * Below is a layout of the error code namespaces:
 *
 *
 * 1000 - 1999 : General API
 *
 * 1000000s : User
 * 1001000s : Application
 * 1002000s : Feed
 * 1003000s : News Reader Settings
 * 1004000s : SWF: Question
 * 1005000s : SWF: Round
 * 1006000s : SWF: Game
 * 1007000s : SWF: Move
 * 1008000s : Publisher
 * 1009000s : Content Version
 * 1010000s : Content
 * 1011000s : Content Analysis
 * 1012000s : Events
 * 1013000s : Feed Items
 * 1014000s : Feed Category
 * 1015000s : Content Retrieval
 *
 */
public class Errors {

    /**
     * Codes are plain ints, so each value must be unique across every nested class to tell errors
     * apart.
     */
    public static class General {

        // general errors
        public static final int DataIntegrity = 1000;
        /**
         * These reuse the HTTP status numbers of the same meaning, so they sit outside the
         * 1000-1999 general range.
         */
        public static final int AccessDenied = 403;
        public static final int UnhandledException = 500;

    }

    /**
     * Each area owns one block of a thousand codes, area n starting at 1000000 + n * 1000. User is
     * area 0 and Application is 1001000.
     */
    public static class User {

        // 1000xxx range for User errors
        public static final int CreateFailedMissingJoinIp = 1000000;
        /**
         * Codes within a block need not be contiguous. New ones must stay inside the block and
         * must not reuse a value.
         */
        public static final int CreateFailedDuplicateEmail = 1000010;
        public static final int CreateFailedUniqueIndexViolation = 1000011;
        public static final int CreateFailedMissingEmail = 1000012;
        public static final int CreateFailedInvalidEmail = 1000013;
        public static final int CreateFailedMissingPassword = 1000014;
        public static final int CreateFailedInvalidPassword = 1000015;

    }

    public static class Application {

        // 1001xxx range for Application errors
        public static final int CreateFailedInvalidName = 1001000;

    }

    public static class Feed {

        // 1002xxx range for Feed errors
        public static final int CreateFailedDuplicteName = 1002000;
        public static final int CreateFailedMissingType = 1002001;
        public static final int CreateFailedMissingCategory = 1002002;
        public static final int CreateFailedMissingName = 1002003;
        public static final int CreateFailedMissingUrl = 1002004;
        public static final int CreateFailedMissingOrder = 1002005;
        public static final int CreateFailedInvalidCategoryId = 1002006;

    }

    public static class NewsReaderSettings {

        // 1003xxx range for News Reader Settings errors
        public static final int UpdateFailedTimestampMismatch = 1003000;

    }

    /**
     * This class is declared out of numeric order. Its 1014 block follows the range table above,
     * not its position in this file.
     */
    public static class FeedCategory {

        // 1014xxx range for Feed Category errors
        public static final int CreateFailedMissingName = 1014000;
        public static final int CreateFailedDuplicateName = 1014001;

    }

    public static class SpritzWithFriends_Question {

        // 1004xxx range for Spritz with Friends Question errors
        public static final int CreateFailedMissingText = 1004000;
        public static final int CreateFailedMissingAnswerText = 1004001;
        public static final int CreateFailedNotEnoughAnswers = 1004002;
        public static final int CreateFailedCorrectAnswerOutOfRange = 1004003;

    }

    public static class SpritzWithFriends_Round {

        // 1005xxx range for Spritz with Friends Round errors
        public static final int CreateFailedMissingText = 1005000;
        public static final int CreateFailedNotEnoughQuestions = 1005001;
        public static final int CreateFailedInvalidQuestionId = 1005002;

    }

    public static class SpritzWithFriends_Game {

        // 1006xxx range for Spritz with Friends Game errors
        public static final int CreateFailedMissingUser = 1006000;
        public static final int CreateFailedMissingOpponent = 1006001;
        /**
         * Update failures start at offset 100 in a block. 1006100 is 1006000 + 100, Game's first
         * update code.
         */
        public static final int UpdateFailedMissingUser = 1006100;
        public static final int UpdateFailedMissingOpponent = 1006101;

    }

    public static class SpritzWithFriends_Move {

        // 1007xxx range for Spritz with Friends Move errors
        public static final int CreateFailedMissingUser = 1007000;
        public static final int CreateFailedMissingGame = 1007001;
        public static final int CreateFailedMissingRound = 1007002;
        public static final int UpdateFailedMissingUser = 1007100;
        public static final int UpdateFailedMissingGame = 1007101;
        public static final int UpdateFailedMissingRound = 1007102;

    }

    public static class Publisher {

        // 1008xxx range for Publisher errors
        public static final int CreateFailedInvalidPublisherDomain = 1008000;
        /**
         * Get failures start at offset 050. For example, 1008050 is 1008000 + 50.
         */
        public static final int GetFailedInvalidPublisherDomain = 1008050;

    }

    public static class ContentVersion {

        // 1009xxx range for Content Version errors
        public static final int CreateFailedMissingContentId = 1009000;
        public static final int CreateFailedInvalidContentId = 1009001;
        public static final int CreateFailedMissingRawSource = 1009002;
        public static final int CreateFailedMissingRetrievedDate = 1009003;
        public static final int CreateFailedMissingContentType = 1009004;
        public static final int CreateFailedUnableParse = 1009005;
        public static final int CreateFailedIOException = 1009006;
        public static final int GetFailedInvalidContentId = 1009050;
        public static final int GetFailedNeedData = 1009051;
        public static final int GetFailedMissingRetrievedDate= 1009052;

    }

    public static class Content {

        // 1010xxx range for Content errors
        public static final int CreateFailedMissingUrl = 1010000;
        public static final int CreateFailedInvalidUrl = 1010001;
        public static final int CreateFailedPublisherLookupException = 1010002;
        public static final int CreateFailedInvalidReference = 1010003;


    }

    public static class ContentAnalysis {

        // 1011xxx range for Content Analysis errors
        public static final int CreateFailedMissingContentId = 1011000;
        public static final int CreateFailedMissingVersionId = 1011001;

    }

    /**
     * The last three digits give the code within Event. 1012007 is offset 7, a create failure.
     */
    public static class Event {

        // 1012xxx range for Event errors
        public static final int CreateFailedInvalidSession = 1012000;
        public static final int CreateFailedInvalidSessionForUser = 1012001;
        public static final int CreateFailedInvalidContentViewEvent = 1012002;
        public static final int CreateFailedInvalidContentViewEventForSession = 1012003;
        public static final int CreateFailedMissingContentVersionId = 1012004;
        public static final int CreateFailedMissingClientViewingSessionId = 1012005;
        public static final int CreateFailedMissingData = 1012006;
        public static final int CreateFailedMissingCharacterOffset = 1012007;
        public static final int CreateFailedMissingSpeed = 1012008;
        /**
         * Create codes here run from 000 to 008, and get codes begin at 050.
         */
        public static final int GetFailedInvalidSessionForUser = 1012050;
        public static final int GetFailedInvalidContentViewEventForSession = 1012051;
        public static final int GetFailedInvalidSpritzingEventForContentViewEvent = 1012052;

    }

    public static class FeedItem {

        // 1013xxx range for Feed Item errors
        public static final int GetFailedNeedData = 1013050;
        public static final int GetFailedInvalidUrl = 1013051;
        public static final int GetFailedIOException = 1013052;
        /**
         * Post-data failures start at offset 200, giving 1013200 for FeedItem.
         */
        public static final int PostDataFailedInvalidContentType = 1013200;
        public static final int PostDataFailedInvalidUrl = 1013201;
        public static final int PostDataFailedPublisherLookupException = 1013202;

    }

    /**
     * 1015 is the highest block in the table above, so the next area would take 1016000.
     */
    public static class ContentRetrieval {

        // 1015xxx range for Content Retrieval errors
        public static final int RetrievalFailedUnableToParse = 1015000;
        public static final int RetrievalFailedInvalidUrl = 1015001;
        public static final int RetrievalFailedIOException = 1015002;

    }

}
