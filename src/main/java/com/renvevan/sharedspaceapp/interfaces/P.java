package com.renvevan.sharedspaceapp.interfaces;

//图片位置常量参数
public interface P {
    //item当前位置
    String CURRENT_ITEM_POSITION = "current_item_position";
    //item开始位置
    String START_ITEM_POSITION = "start_item_position";
    //item当前图片位置
    String CURRENT_IAMGE_POSITION = "current_item_image_position";
    //item开始图片位置
    String START_IAMGE_POSITION = "start_item_image_position";
}
