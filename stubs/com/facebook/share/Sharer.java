/*
 * Stand-in for the Facebook SDK (Sharer): the result of a completed share, the id of the post.
 */
package com.facebook.share;

public interface Sharer {

	final class Result {
		private final String postId;

		public Result(String postId) {
			this.postId = postId;
		}

		public String getPostId() {
			return postId;
		}
	}
}
