/*
 * Chains a fixed, non-empty list of filters. Each node owns a framebuffer and texture sized by
 * setSize. draw feeds each filter the previous node's texture, so only the last filter writes to
 * the caller's target. Until setSize runs, every node's framebuffer and texture ids are 0, so
 * intermediate passes would target the default framebuffer. destroy tears down both the wrapped
 * filters and the nodes' GL objects.
 */
package com.netease.vcloud.video.effect.vcloud.filter;

import android.opengl.GLES20;

import com.netease.vcloud.video.effect.vcloud.core.GLHelper;

import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;

public class GroupFilter extends GLFilter {

    private LinkedList<FilterNode> filters;

    public GroupFilter(List<GLFilter> filters) {
        super();
        // An empty list is rejected here, so draw always has a last node that writes to the
        // target.
        if (filters == null || filters.isEmpty()) {
            throw new IllegalArgumentException("can not create empty GroupFilter");
        }
        this.filters = new LinkedList<>();
        for (GLFilter filter : filters) {
            this.filters.add(new FilterNode(filter));
        }
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        for (int i = 0; i < filters.size(); i++) {
            FilterNode filterNode = filters.get(i);
            filterNode.filter.setSize(width, height);

            // Every call replaces each node's GL objects with fresh ones at the group size. The
            // last node's framebuffer is allocated even though draw never targets it.
            GLES20.glDeleteFramebuffers(1, new int[]{filterNode.frameBuffer}, 0);
            GLES20.glDeleteTextures(1, new int[]{filterNode.texture}, 0);
            int[] framebufferAry = new int[1];
            int[] textureAry = new int[1];
            // GLHelper fills the two one-element arrays with the new ids. On the first call the
            // deletes above receive id 0, which GL ignores.
            GLHelper.createCamFrameBuff(framebufferAry, textureAry, this.width, this.height);
            filterNode.frameBuffer = framebufferAry[0];
            filterNode.texture = textureAry[0];
        }
    }

    @Override
    public void draw(int textureId, int targetFrameBufferId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        // Each filter reads the previous filter's texture; only the last one draws to the target
        FilterNode preNode = null;
        // With three nodes A, B and C: A reads textureId into A's framebuffer, B reads A's texture
        // into B's framebuffer, and C reads B's texture and writes to targetFrameBufferId.
        for (int i = 0; i < filters.size(); i++) {
            FilterNode filterNode = filters.get(i);
            int srcTex;
            if (preNode == null) {
                srcTex = textureId;
            } else {
                srcTex = preNode.texture;
            }

            int frameBuffer;
            if (i == filters.size() - 1) {
                frameBuffer = targetFrameBufferId;
            } else {
                frameBuffer = filterNode.frameBuffer;
            }
            filterNode.filter.draw(srcTex, frameBuffer, gLCubeBuffer, gLTextureBuffer);
            preNode = filterNode;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        for (FilterNode node : filters) {
            node.filter.destroy();
            GLES20.glDeleteFramebuffers(1, new int[]{node.frameBuffer}, 0);
            GLES20.glDeleteTextures(1, new int[]{node.texture}, 0);
        }
    }

    @Override
    public void setInputTexture(int textureId) {
        super.setInputTexture(textureId);
        // Every child receives the group's original input id, not the previous node's texture;
        // draw passes the chained source separately.
        for (FilterNode node : filters) {
            node.filter.setInputTexture(textureId);
        }
    }

    private class FilterNode {
        int frameBuffer;
        int texture;
        GLFilter filter;

        FilterNode(GLFilter filter) {
            this.filter = filter;
        }
    }

}
