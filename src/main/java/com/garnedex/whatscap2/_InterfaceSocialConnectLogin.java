/*
 * An activity implements this Facebook session handling for its fragments and dialogs: checks for
 * publishing and granted permissions, connecting, logging out, asking for more permissions and
 * reacting to session changes. Results reach the caller through a BasicCallBack of
 * LinkageStatusResponse.
 */
package com.garnedex.whatscap2;

import com.evnevo.AndroidApp.BasicCallBack;
import com.facebook.Session;
import com.facebook.SessionState;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;

import java.util.List;

/**
 * Facebook social connect of an activity; fragments and dialogs call publishSCADPhoto through it.
 * photoBean and bc may be null.
 */
public interface _InterfaceSocialConnectLogin {

	public boolean canPublish();

	public void logout();

	public boolean checkPermissionGrant(List<String> permissions);

	public void socialConnect(String type, BasicCallBack<LinkageStatusResponse> bc);

	public void requestNewPermissions(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc);

	public void onSessionStateChange(Session session, SessionState state, Exception exception, AdPhotoBean adPhoto, BasicCallBack<LinkageStatusResponse> bc);

	public void publishSCADPhoto(String type, AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc);
}
