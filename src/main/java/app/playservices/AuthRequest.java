/*
 * Holds the data for a sign-in request: an optional account, scopes, extras, a descriptor, a token
 * and a SignInOptions resolver. sessionId is the only field that can be set after construction.
 * AuthRequestBuilder gathers the account, scopes, descriptor and token, then calls the constructor
 * with no extras, zero flags and no view. The constructor keeps two scope sets: a live read-only
 * view of the caller's set and a fixed copy taken at construction time.
 */
package app.playservices;

import android.accounts.Account;
import android.view.View;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import androidx.collection.ArraySet;

import com.google.android.gms.signin.SignInOptions;

public final class AuthRequest {

    private final Account account;
    /**
     * Read-only view over the caller's set, or an empty set. getScopes returns it.
     */
    private final Set scopeSet;
    /**
     * Read-only snapshot copied from scopeSet at construction. getScopeSet returns it, and it does
     * not pick up later changes to the caller's set.
     */
    private final Set scopes;
    private final Map extras;
    private final View view;
    private final int flags;
    private final String descriptor;
    private final String token;
    private final SignInOptions resolver;
    /**
     * Null until setSessionId is called.
     */
    private Integer sessionId;

    /**
     * A null set becomes an empty set and a null map becomes an empty map. A null resolver falls
     * back to SignInOptions.zaa. A non-null set is wrapped, not copied, so later changes to the caller's
     * set still show through.
     */
    public AuthRequest(Account account, Set set, Map map, int flags, View view, String descriptor,
                       String token, SignInOptions resolver, boolean flag) {
        this.account = account;
        this.scopeSet = set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
        this.extras = map != null ? map : Collections.emptyMap();
        this.view = view;
        this.flags = flags;
        this.descriptor = descriptor;
        this.token = token;
        this.resolver = resolver == null ? SignInOptions.zaa : resolver;
        // The copy is taken here so that scopes stays fixed even if the caller's set changes
        // later.
        HashSet hashSet = new HashSet(this.scopeSet);
        Iterator iterator = this.extras.values().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
        this.scopes = Collections.unmodifiableSet(hashSet);
    }

    public final Account getAccount() {
        return account;
    }

    /**
     * Never returns null. When no account was given, a new placeholder Account of type com.google
     * is built on each call; it is not cached.
     */
    public final Account getAccountOrDefault() {
        Account account = this.account;
        if (account != null) {
            return account;
        }
        return new Account("<<default account>>", "com.google");
    }

    public final Set getScopeSet() {
        return scopes;
    }

    public final String getDescriptor() {
        return descriptor;
    }

    public final Set getScopes() {
        return scopeSet;
    }

    public final SignInOptions getResolver() {
        return resolver;
    }

    public final Integer getSessionId() {
        return sessionId;
    }

    public final String getToken() {
        return token;
    }

    public final void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Collects fields through chained setters, each of which returns this.
     */
    public static final class AuthRequestBuilder {

        private Account account;
        private ArraySet scopes;
        private final SignInOptions resolver;
        private String descriptor;
        private String token;

        /**
         * The resolver is always SignInOptions.zaa. The builder gives no way to change it.
         */
        public AuthRequestBuilder() {
            this.resolver = SignInOptions.zaa;
        }

        /**
         * The builder's own ArraySet is handed to the constructor, which wraps it without copying.
         * Calling addScopes after build therefore shows up in that request's getScopes but not in
         * its getScopeSet. If addScopes was never called, scopes is null and the request gets an
         * empty set.
         */
        public final AuthRequest build() {
            return new AuthRequest(
                    account,
                    scopes,
                    null,
                    0,
                    null,
                    descriptor,
                    token,
                    resolver,
                    false);
        }

        public final AuthRequestBuilder setDescriptor(String string) {
            descriptor = string;
            return this;
        }

        /**
         * The ArraySet is created on first use and merges duplicates, so calling addScopes twice
         * with the same collection leaves one copy of each scope.
         */
        public final AuthRequestBuilder addScopes(Collection collection) {
            if (scopes == null) {
                scopes = new ArraySet();
            }
            scopes.addAll(collection);
            return this;
        }

        public final AuthRequestBuilder setAccount(Account account) {
            this.account = account;
            return this;
        }

        public final AuthRequestBuilder setToken(String token) {
            this.token = token;
            return this;
        }

    }

}
