// Stand-in for the online leaderboard SDK: the callback that receives an answer.
package com.scoreloop.client.android.core.model;

public interface Continuation<T> {
	void withValue(T value, Exception error);
}
