package com.zenvemex.iyc.model.rss;

/**
 * One media item of a MediaGroup. Nothing reads its content yet.
 */
public class MediaContent {
}
