/*
 * Gives direct references to the views of the question-and-answer chat row, so callers can reach
 * them without repeating lookups. Both inflate methods build the layout from its resource and pass
 * the result to bind. bind finds each child by ID, checks that it exists, and hands all of them to
 * the private constructor. bind can also be used on a view that was inflated elsewhere. Every
 * exposed field is final, so each reference stays fixed for the life of the binding, and getRoot
 * returns the same layout whose children were looked up.
 */
package im.arena.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textview.MaterialTextView;

import im.arena.chat.R;
import im.arena.profile.Profile;

public final class ChatViewHolderQuestionAndAnswerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout viewHolderChatQuestionAndAnswerContentMessage;

  /**
   * Not a child lookup: bind fills this with the root view itself, so changing its visibility or
   * layout parameters affects the whole row.
   */
  @NonNull
  public final ConstraintLayout viewHolderChatQuestionAndAnswerContentRoot;

  @NonNull
  public final AppCompatImageView viewHolderChatQuestionAndAnswerImageViewFavorite;

  @NonNull
  public final Profile viewHolderChatQuestionAndAnswerImageViewProfile;

  @NonNull
  public final MaterialTextView viewHolderChatQuestionAndAnswerTextViewAllQuestion;

  @NonNull
  public final MaterialTextView viewHolderChatQuestionAndAnswerTextViewAnswer;

  @NonNull
  public final AppCompatTextView viewHolderChatQuestionAndAnswerTextViewFavorited;

  @NonNull
  public final MaterialTextView viewHolderChatQuestionAndAnswerTextViewQuestion;

  @NonNull
  public final MaterialTextView viewHolderChatQuestionAndAnswerTextViewTitle;

  @NonNull
  public final MaterialTextView viewHolderChatQuestionAndAnswerTextViewUser;

  private ChatViewHolderQuestionAndAnswerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout viewHolderChatQuestionAndAnswerContentMessage,
      @NonNull ConstraintLayout viewHolderChatQuestionAndAnswerContentRoot,
      @NonNull AppCompatImageView viewHolderChatQuestionAndAnswerImageViewFavorite,
      @NonNull Profile viewHolderChatQuestionAndAnswerImageViewProfile,
      @NonNull MaterialTextView viewHolderChatQuestionAndAnswerTextViewAllQuestion,
      @NonNull MaterialTextView viewHolderChatQuestionAndAnswerTextViewAnswer,
      @NonNull AppCompatTextView viewHolderChatQuestionAndAnswerTextViewFavorited,
      @NonNull MaterialTextView viewHolderChatQuestionAndAnswerTextViewQuestion,
      @NonNull MaterialTextView viewHolderChatQuestionAndAnswerTextViewTitle,
      @NonNull MaterialTextView viewHolderChatQuestionAndAnswerTextViewUser) {
    this.rootView = rootView;
    this.viewHolderChatQuestionAndAnswerContentMessage = viewHolderChatQuestionAndAnswerContentMessage;
    this.viewHolderChatQuestionAndAnswerContentRoot = viewHolderChatQuestionAndAnswerContentRoot;
    this.viewHolderChatQuestionAndAnswerImageViewFavorite = viewHolderChatQuestionAndAnswerImageViewFavorite;
    this.viewHolderChatQuestionAndAnswerImageViewProfile = viewHolderChatQuestionAndAnswerImageViewProfile;
    this.viewHolderChatQuestionAndAnswerTextViewAllQuestion = viewHolderChatQuestionAndAnswerTextViewAllQuestion;
    this.viewHolderChatQuestionAndAnswerTextViewAnswer = viewHolderChatQuestionAndAnswerTextViewAnswer;
    this.viewHolderChatQuestionAndAnswerTextViewFavorited = viewHolderChatQuestionAndAnswerTextViewFavorited;
    this.viewHolderChatQuestionAndAnswerTextViewQuestion = viewHolderChatQuestionAndAnswerTextViewQuestion;
    this.viewHolderChatQuestionAndAnswerTextViewTitle = viewHolderChatQuestionAndAnswerTextViewTitle;
    this.viewHolderChatQuestionAndAnswerTextViewUser = viewHolderChatQuestionAndAnswerTextViewUser;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatViewHolderQuestionAndAnswerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout parameters from, so the root's
    // own layout width and height attributes are not applied until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatViewHolderQuestionAndAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root rather than the parent. The parent is
    // still used to create matching layout parameters, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.chat_view_holder_question_and_answer, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, because addView is called
    // on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatViewHolderQuestionAndAnswerBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its resource name can be reported.
    int id;
    // Lookups run in a fixed order, and id always holds the ID of the view being checked. For
    // example, if the answer text view is absent, the lookups for content message, favorite image,
    // profile and all-question succeed. id is then set to the answer ID, the break fires, and the
    // error names that resource.
    missingId: {
      id = R.id.view_holder_chat_question_and_answer_content_message;
      // findViewById's generic result is cast on assignment. A view of a different class under
      // this ID fails with ClassCastException rather than reaching the null check.
      ConstraintLayout viewHolderChatQuestionAndAnswerContentMessage = rootView.findViewById(id);
      if (viewHolderChatQuestionAndAnswerContentMessage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ConstraintLayout, before
      // any later lookup runs.
      ConstraintLayout viewHolderChatQuestionAndAnswerContentRoot = (ConstraintLayout) rootView;

      id = R.id.view_holder_chat_question_and_answer_image_view_favorite;
      AppCompatImageView viewHolderChatQuestionAndAnswerImageViewFavorite = rootView.findViewById(id);
      if (viewHolderChatQuestionAndAnswerImageViewFavorite == null) {
        break missingId;
      }

      id = R.id.view_holder_chat_question_and_answer_image_view_profile;
      // The profile field requires a Profile view here; any other view type under this ID fails
      // the cast on assignment.
      Profile viewHolderChatQuestionAndAnswerImageViewProfile = rootView.findViewById(id);
      if (viewHolderChatQuestionAndAnswerImageViewProfile == null) {
        break missingId;
      }

      id = R.id.view_holder_chat_question_and_answer_text_view_all_question;
      MaterialTextView viewHolderChatQuestionAndAnswerTextViewAllQuestion = rootView.findViewById(id);
      if (viewHolderChatQuestionAndAnswerTextViewAllQuestion == null) {
        break missingId;
      }

      id = R.id.view_holder_chat_question_and_answer_text_view_answer;
      MaterialTextView viewHolderChatQuestionAndAnswerTextViewAnswer = rootView.findViewById(id);
      if (viewHolderChatQuestionAndAnswerTextViewAnswer == null) {
        break missingId;
      }

      id = R.id.view_holder_chat_question_and_answer_text_view_favorited;
      AppCompatTextView viewHolderChatQuestionAndAnswerTextViewFavorited = rootView.findViewById(id);
      if (viewHolderChatQuestionAndAnswerTextViewFavorited == null) {
        break missingId;
      }

      id = R.id.view_holder_chat_question_and_answer_text_view_question;
      MaterialTextView viewHolderChatQuestionAndAnswerTextViewQuestion = rootView.findViewById(id);
      if (viewHolderChatQuestionAndAnswerTextViewQuestion == null) {
        break missingId;
      }

      id = R.id.view_holder_chat_question_and_answer_text_view_title;
      MaterialTextView viewHolderChatQuestionAndAnswerTextViewTitle = rootView.findViewById(id);
      if (viewHolderChatQuestionAndAnswerTextViewTitle == null) {
        break missingId;
      }

      id = R.id.view_holder_chat_question_and_answer_text_view_user;
      MaterialTextView viewHolderChatQuestionAndAnswerTextViewUser = rootView.findViewById(id);
      if (viewHolderChatQuestionAndAnswerTextViewUser == null) {
        break missingId;
      }

      // Reached only when all nine child lookups succeeded.
      return new ChatViewHolderQuestionAndAnswerBinding((ConstraintLayout) rootView,
          viewHolderChatQuestionAndAnswerContentMessage, viewHolderChatQuestionAndAnswerContentRoot,
          viewHolderChatQuestionAndAnswerImageViewFavorite,
          viewHolderChatQuestionAndAnswerImageViewProfile,
          viewHolderChatQuestionAndAnswerTextViewAllQuestion,
          viewHolderChatQuestionAndAnswerTextViewAnswer,
          viewHolderChatQuestionAndAnswerTextViewFavorited,
          viewHolderChatQuestionAndAnswerTextViewQuestion,
          viewHolderChatQuestionAndAnswerTextViewTitle, viewHolderChatQuestionAndAnswerTextViewUser);
    }
    // Turns the numeric ID of the first missing view into its full resource name, so the message
    // points at the layout entry. getResourceName itself throws if the ID is unknown to the
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means no partly built binding exists: callers get an unchecked exception
    // instead of a binding with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
