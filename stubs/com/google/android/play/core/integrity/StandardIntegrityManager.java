// Stand-in for Play Integrity's StandardIntegrityManager (not served here).
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;

public interface StandardIntegrityManager {
    Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request);

    interface StandardIntegrityTokenProvider {
        Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request);
    }

    interface StandardIntegrityToken {
        String token();
    }

    class PrepareIntegrityTokenRequest {
        public static PrepareIntegrityTokenRequest builder() {
            return new PrepareIntegrityTokenRequest();
        }

        /**
         * The setters here keep nothing, unlike Play Integrity, whose requests carry the project
         * number and request hash.
         */
        public PrepareIntegrityTokenRequest setCloudProjectNumber(long cloudProjectNumber) {
            return this;
        }

        public PrepareIntegrityTokenRequest build() {
            return this;
        }
    }

    class StandardIntegrityTokenRequest {
        public static StandardIntegrityTokenRequest builder() {
            return new StandardIntegrityTokenRequest();
        }

        public StandardIntegrityTokenRequest setRequestHash(String requestHash) {
            return this;
        }

        public StandardIntegrityTokenRequest build() {
            return this;
        }
    }
}
