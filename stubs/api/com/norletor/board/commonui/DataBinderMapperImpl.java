package com.norletor.board.commonui;

import androidx.databinding.DataBinderMapper;

/**
 * Stand-in for the board's common UI library mapper: it maps no layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
}
