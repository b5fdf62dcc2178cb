package com.teldenix.medical;

import androidx.core.content.FileProvider;

/**
 * 共享资源fileprovider 类*/
public class SharePicProvider extends FileProvider {

}
